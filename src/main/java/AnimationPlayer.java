import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimationPlayer {

  short[] f_data;

  short[][] f_frames;

  short[][] f_sequences;

  int f_currentSequence;

  int f_currentFrame;

  Image f_spriteImage;

  boolean f_endReached;

  GameCanvas f_parent;

  public AnimationPlayer(GameCanvas parent, Image image, short[] data, short[][] frames, short[][] sequences) {
    this.f_parent = parent;
    this.setData(image, data, frames, sequences);
  }

  public void setData(Image image, short[] data, short[][] frames, short[][] sequences) {
    this.f_spriteImage = image;
    this.f_data = data;
    this.f_frames = frames;
    this.f_sequences = sequences;
    this.f_endReached = false;
    if(this.f_sequences == null || this.f_sequences.length == 0) {
      this.f_sequences = new short[][]{{0}};
    }

    this.setSequence(0);
  }

  void paint(Graphics g, int x, int y) {
    if(this.f_currentSequence >= 0 && this.f_currentSequence < this.f_sequences.length && this.f_sequences[this.f_currentSequence].length != 0) {
      if(this.f_currentFrame == -1) {
        this.f_currentFrame = 0;
      }

      this.paintFrame(g, x, y, this.f_sequences[this.f_currentSequence][this.f_currentFrame]);
    }
  }

  void paintFrame(Graphics g, int x, int y, int frame) {
    if(frame < 0) {
      frame &= 255;
    }

    int unused = 0;
    int partCount = this.f_frames[frame].length >> 2;

    int index;
    int dataIndex;
    short transform;
    short offsetX;
    short offsetY;
    int srcX;
    int srcY;
    int width;
    int height;
    // Each part is 4 shorts: module, transform, x offset, y offset
    for(int part = 0; part < partCount; ++part) {
      index = part << 2;
      short module = this.f_frames[frame][index++];
      if(module < 0) {
        dataIndex = module & 255;
      } else {
        dataIndex = module;
      }

      dataIndex = dataIndex << 2;
      transform = this.f_frames[frame][index++];
      offsetX = this.f_frames[frame][index++];
      offsetY = this.f_frames[frame][index];
      srcX = this.f_data[dataIndex++];
      if(srcX < 0) {
        srcX &= 255;
      }

      srcY = this.f_data[dataIndex++];
      if(srcY < 0) {
        srcY &= 255;
      }

      width = this.f_data[dataIndex++];
      if(width < 0) {
        width &= 255;
      }

      height = this.f_data[dataIndex];
      if(height < 0) {
        height &= 255;
      }

      this.f_parent.drawClipped(g, this.f_spriteImage, offsetX + x, offsetY + y, srcX, srcY, width, height, transform);
      g.setClip(0, 0, 360, 360);
    }
  }

  void advanceFrame() {
    if(this.f_currentSequence >= 0 && this.f_currentSequence < this.f_sequences.length && this.f_sequences[this.f_currentSequence].length != 0) {
      if(this.f_currentFrame == this.f_sequences[this.f_currentSequence].length - 1) {
        this.f_endReached = true;
      } else {
        this.f_endReached = false;
      }

      if(this.f_currentFrame != this.f_sequences[this.f_currentSequence].length - 1 && this.f_currentFrame >= 0) {
        ++this.f_currentFrame;
      } else {
        this.f_currentFrame = 0;
      }

    }
  }

  int getFrameCount() {
    return this.f_sequences[this.f_currentSequence].length;
  }

  void setSequence(int sequence) {
    if(sequence < this.f_sequences.length && sequence >= 0) {
      this.f_currentSequence = sequence;
      this.f_endReached = false;
      this.f_currentFrame = -1;
    }
  }
}
