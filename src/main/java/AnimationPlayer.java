/*
 * Plays frame animations cut from one sprite sheet image. spriteCoords holds sheet rectangles four
 * shorts apiece, each row of frameData builds a frame from parts that pick a rectangle, transform
 * and offset, and each row of sequences lists frame numbers in play order. setData or setSequence
 * resets playback to frame index -1, paint draws the current frame through the canvas's
 * drawClipped, and advanceFrame steps the index and wraps it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimationPlayer {

  /**
   * Four shorts per module: source x, source y, width and height on the sheet.
   */
  short[] spriteCoords;

  short[][] frameData;

  /**
   * Each row lists frame indices; setData replaces a null or empty array with one sequence showing
   * frame 0.
   */
  short[][] sequences;

  int sequenceIndex;

  /**
   * -1 after setSequence means nothing shown yet; paint and advanceFrame both treat it as the
   * first frame.
   */
  int frameIndex;

  Image sheet;

  /**
   * Set by the advanceFrame call made while on the last frame, the call that wraps back to frame
   * 0.
   */
  boolean finished;

  GameCanvas f_parent;

  public AnimationPlayer(GameCanvas parent, Image image, short[] coords, short[][] frames, short[][] sequences) {
    this.f_parent = parent;
    this.setData(image, coords, frames, sequences);
  }

  public void setData(Image image, short[] coords, short[][] frames, short[][] sequences) {
    this.sheet = image;
    this.spriteCoords = coords;
    this.frameData = frames;
    this.sequences = sequences;
    this.finished = false;
    if(this.sequences == null || this.sequences.length == 0) {
      this.sequences = new short[][]{{0}};
    }

    this.setSequence(0);
  }

  void paint(Graphics g, int x, int y) {
    if(this.sequenceIndex >= 0 && this.sequenceIndex < this.sequences.length && this.sequences[this.sequenceIndex].length != 0) {
      if(this.frameIndex == -1) {
        this.frameIndex = 0;
      }

      this.paintFrame(g, x, y, this.sequences[this.sequenceIndex][this.frameIndex]);
    }
  }

  void paintFrame(Graphics g, int x, int y, int frame) {
    if(frame < 0) {
      // Negative values keep only their low 8 bits, so -1 becomes 255.
      frame &= 255;
    }

    int unused = 0;
    // Four shorts per part, so 10 shorts give 2 parts and the last 2 are ignored.
    int partCount = this.frameData[frame].length >> 2;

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
      short module = this.frameData[frame][index++];
      if(module < 0) {
        dataIndex = module & 255;
      } else {
        dataIndex = module;
      }

      // Scales the module number to its first short in spriteCoords, e.g. module 3 starts at index
      // 12.
      dataIndex = dataIndex << 2;
      transform = this.frameData[frame][index++];
      offsetX = this.frameData[frame][index++];
      offsetY = this.frameData[frame][index];
      srcX = this.spriteCoords[dataIndex++];
      if(srcX < 0) {
        srcX &= 255;
      }

      srcY = this.spriteCoords[dataIndex++];
      if(srcY < 0) {
        srcY &= 255;
      }

      width = this.spriteCoords[dataIndex++];
      if(width < 0) {
        width &= 255;
      }

      height = this.spriteCoords[dataIndex];
      if(height < 0) {
        height &= 255;
      }

      this.f_parent.drawClipped(g, this.sheet, offsetX + x, offsetY + y, srcX, srcY, width, height, transform);
      // Resets the clip to a fixed 360 by 360 area after each part.
      g.setClip(0, 0, 360, 360);
    }
  }

  void advanceFrame() {
    if(this.sequenceIndex >= 0 && this.sequenceIndex < this.sequences.length && this.sequences[this.sequenceIndex].length != 0) {
      // With a 3-frame sequence, frameIndex 2 sets finished and wraps to 0; frameIndex -1 goes to
      // 0 with finished false.
      if(this.frameIndex == this.sequences[this.sequenceIndex].length - 1) {
        this.finished = true;
      } else {
        this.finished = false;
      }

      if(this.frameIndex != this.sequences[this.sequenceIndex].length - 1 && this.frameIndex >= 0) {
        ++this.frameIndex;
      } else {
        this.frameIndex = 0;
      }

    }
  }

  /**
   * No range check, so sequenceIndex must already be valid.
   */
  int getFrameCount() {
    return this.sequences[this.sequenceIndex].length;
  }

  void setSequence(int sequence) {
    // Out-of-range numbers are ignored and the current sequence keeps playing.
    if(sequence < this.sequences.length && sequence >= 0) {
      this.sequenceIndex = sequence;
      this.finished = false;
      this.frameIndex = -1;
    }
  }
}
