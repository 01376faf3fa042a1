/*
 * Draws a hue and saturation wheel at full brightness and turns touches on it into colours.
 * onSizeChanged sets the centre, the radius and the wheel's shader, which onDraw and onTouchEvent
 * both read. Until the view has a usable size (radius 0 or less), nothing is drawn and every touch
 * is refused. A touch sets the colour and moves the marker. Only lifting the finger inside the
 * wheel reports to the listener, while setColor only redraws.
 */
package com.norrivo.ledlightmusiccontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: the angle gives the hue, the distance from the centre the saturation, at full
 * brightness. A touch on the wheel picks that colour and reports it to the listener; the current
 * colour is marked with a ring.
 */
public class ColorPicker extends View {
    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangedListener onColorChangedListener;
    /**
     * White has saturation 0, so the marker starts at the centre.
     */
    private int color = Color.WHITE;
    private float centerX;
    private float centerY;
    private float radius;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(4);
        markerPaint.setColor(Color.BLACK);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        onColorChangedListener = listener;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // Leaves 8 px between the rim and the nearer edge; a view 16 px or less across gives
        // radius 0 or less.
        radius = Math.min(w, h) / 2f - 8;
        if (radius <= 0)
            return;
        int[] hues = new int[13];
        for (int i = 0; i < hues.length; i++) {
            // The 13th entry, (12 * 30) % 360 = 0, repeats red, so the sweep closes between 330°
            // and 360°.
            hues[i] = Color.HSVToColor(new float[]{(i * 30) % 360, 1f, 1f});
        }
        Shader sweep = new SweepGradient(centerX, centerY, hues, null);
        // Opaque white at the centre fading to transparent white at the rim, laid over the hues,
        // gives saturation 0 in the middle and 1 at the edge.
        Shader saturation = new RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        wheelPaint.setShader(new ComposeShader(sweep, saturation, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radius <= 0)
            return;
        canvas.drawCircle(centerX, centerY, radius, wheelPaint);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        double angle = Math.toRadians(hsv[0]);
        float x = centerX + (float) (Math.cos(angle) * hsv[1] * radius);
        // y grows downwards, so hue runs clockwise from the right, as the sweep does; pure red
        // sits radius px right of the centre.
        float y = centerY + (float) (Math.sin(angle) * hsv[1] * radius);
        canvas.drawCircle(x, y, 12, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Returning false leaves the event to other views; a gesture whose down lands outside gets
        // no later events here.
        if (radius <= 0 || distance > radius)
            return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE
                || event.getAction() == MotionEvent.ACTION_UP) {
            // atan2 gives -180° to 180°, so adding 360 before the modulo keeps the hue in 0 to
            // 360: dx 0, dy -60 gives -90, then 270.
            float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
            setColor(Color.HSVToColor(new float[]{hue, (float) (distance / radius), 1f}));
            if (event.getAction() == MotionEvent.ACTION_UP && onColorChangedListener != null)
                onColorChangedListener.OnColorChanged(color);
        }
        return true;
    }
}
