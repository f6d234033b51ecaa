package and.dev.cell.passenger;

import and.dev.cell.GeneralInfo;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.vision.face.Face;

/**
 * Graphic displayed on the surface when a face appears. This is what gets added to the graphics overlay above
 */
public class FaceGraphic extends GraphicOverlay.Graphic {
  private static final float FACE_POSITION_RADIUS = 10.0f;
  private static final float ID_TEXT_SIZE = 40.0f;
  private static final float ID_Y_OFFSET = 50.0f;
  private static final float ID_X_OFFSET = -50.0f;
  private static final float BOX_STROKE_WIDTH = 5.0f;

  private Paint mFacePositionPaint;
  private Paint mIdPaint;
  private Paint mBoxPaint;

  private volatile Face mFace;
  private int mFaceId;
  private float mFaceHappiness;

  FaceGraphic(GraphicOverlay overlay) {
    super(overlay);


    mFacePositionPaint = new Paint();
    mFacePositionPaint.setColor(Color.GREEN);
    mIdPaint = new Paint();
    mIdPaint.setColor(Color.GREEN);
    mIdPaint.setTextSize(ID_TEXT_SIZE);

    mBoxPaint = new Paint();
    mBoxPaint.setColor(Color.GREEN);
    mBoxPaint.setStyle(Paint.Style.STROKE);
    mBoxPaint.setStrokeWidth(BOX_STROKE_WIDTH);
  }

  /**
   * ID is the int identifier for the face
   * @param id the identifier of the face
   */
  void setId(int id) {
    mFaceId = id;
  }

  /**
   * Stores the given Face and redraws the graphics overlay
   * @param face the face to draw
   */
  public void updateFace(Face face) {
    GeneralInfo.log("updating face");
    mFace = face;
    postInvalidate();
  }

  /**
   * Draws the graphic on the surface
   * @param canvas the canvas to draw on
   */
  @Override
  public void draw(Canvas canvas) {
    // Reads the volatile field once, so a concurrent updateFace cannot swap the face between the
    // null check and the reads below.
    Face face = mFace;
    if (face == null) {
      return;
    }

    // Position is the face's top-left corner in frame coordinates. For position (100, 50) and size
    // 80x120, the centre is (140, 110) before translateX/translateY map it to view coordinates.
    float x = translateX(face.getPosition().x + face.getWidth() / 2);
    float y = translateY(face.getPosition().y + face.getHeight() / 2);
    canvas.drawCircle(x, y, FACE_POSITION_RADIUS, mFacePositionPaint);

    // Draws a bounding box around the face.
    float xOffset = scaleX(face.getWidth() / 2.0f);
    float yOffset = scaleY(face.getHeight() / 2.0f);
    float left = x - xOffset;
    float top = y - yOffset;
    float right = x + xOffset;
    float bottom = y + yOffset;
    canvas.drawRect(left, top, right, bottom, mBoxPaint);
  }
}
