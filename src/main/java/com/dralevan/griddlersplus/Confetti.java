package com.dralevan.griddlersplus;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Falling-particle overlay. start fills the particle list but leaves the mode at NONE, so nothing
 * is drawn until setMode is called.
 */
public class Confetti
{
    public static enum EffectMode
    {
        NONE, CONFETTI, DRAWABLE;

        public static EffectMode[] getAll() {
            return (new EffectMode[] {
                NONE, CONFETTI, DRAWABLE
            });
        }


    }

    public static class Particle
    {

        public static final Paint paint = new Paint();
        public final float bottom;
        public final int color;
        public float driftPhase;

        public final float left;
        public final boolean wrap;
        public final float swayOffset;
        public float wobblePhase;
        public final float wobbleSpeed;
        public final float size;
        public float posX;
        public float posY;
        public final float right;
        public final float top;
        public float wiggle;

        /**
         * Uniform float in [f, f1).
         */
        public final float randomFloat(float f, float f1) {
            return (f + GriddlerUtils.RANDOM.nextFloat() * (f1 - f));
        }

        /**
         * Uniform int in [i, j - 1]; j must exceed i or nextInt throws.
         */
        public final int randomInt(int i, int j) {
            return i + GriddlerUtils.RANDOM.nextInt(j - i);
        }

        /**
         * Draws one frame and then advances the particle. i is its list index, which staggers the
         * wobble and picks the respawn style.
         */
        public void draw(Canvas canvas, int i, Drawable drawable) {
            Particle.paint.setColor(color);
            if (drawable == null) {
                canvas.drawRect(posX + wiggle + size / 4F, posY, posX + wiggle, wiggle + posY + size / 4F, paint);
            } else {
                canvas.save();
                canvas.translate(posX, posY);
                float f = size;
                drawable.setBounds(0, 0, (int)f / 2, (int)f / 2);
                drawable.draw(canvas);
                canvas.restore();
            }
            driftPhase = 0.05F + driftPhase;
            wobblePhase = wobblePhase + wobbleSpeed;
            // The vertical step is always positive, so particles only fall: with size 40 it ranges
            // from 5.5 to 6 px per frame.
            posY += (float)((Math.cos(driftPhase + swayOffset) + 3D + (double)(size / 2F)) / 4D);
            posX += (float)(3D * Math.sin(driftPhase));
            wiggle = (float)Math.sin(wobblePhase - (float)((float)i / 3F)) * 15.0F;
            // Respawn particles that left the area
            if (wrap && isOffscreen()) {
                // Most particles re-enter from a band up to 200 px above the top; those whose
                // index ends in 5 enter from a side instead.
                if (i % 5 > 0 || i % 2 == 0) {
                    posX = randomFloat(left, right);
                    posY = randomFloat(top - 200F, top);
                } else {
                    if (Math.sin(driftPhase) > 0.0D)
                        posX = left - 5F;
                    else
                        posX = right - 5F;
                    posY = randomFloat(0.0F, top);
                }
                wiggle = randomInt(0, 10) - 10;
            }
        }

        /**
         * Allows 20 px of slack on each side. There is no top test, because particles respawn
         * above the area.
         */
        public boolean isOffscreen() {
            return (posX > 20F + right || posX < left - 20F || posY > bottom );
        }

        public Particle(int ai[], float f, float f1, float f2, float f3, int i, boolean flag) {
             color = ai[randomInt(0, ai.length)];
             left = f;
             right = f1;
             top = f2;
             bottom = f3;
             wrap = flag;
             posX = randomFloat(f, f1);
             // Starting heights reach well above the top, so the particles do not arrive in a
             // single wave.
             posY = randomFloat(-f3, f2);
             // The particle edge is between a tenth and a nineteenth of the area's shorter side.
             size = Math.min(Math.abs(f3 - f2), Math.abs(f1 - f)) / (float)randomInt(10, 20);
             swayOffset = randomInt(i, i + 10);
             wiggle = randomInt(0, 10) - 10;
             wobbleSpeed = 0.07F + GriddlerUtils.RANDOM.nextFloat() * 0.09F;
             wobblePhase = 0.0F;
        }
    }
    public final List particles = new ArrayList();

    public Drawable drawable;
    public EffectMode mode;
    public final int colors[] = {
        -16776961, -16711936, -16711681, -256, 0xffff0000, 0xffff00ff
    };

    public void draw(Canvas canvas) {
        if (mode != EffectMode.NONE)
        for (int i = 0; i < particles.size(); i++)
            ((Particle)particles.get(i)).draw(canvas, i, mode != EffectMode.DRAWABLE ? null : drawable);

    }

    public EffectMode getMode() {
        return mode;
    }

    public void start(Drawable drawable, float f, float f1, float f2, float f3) {
        mode = EffectMode.NONE;
        this.drawable = drawable;
        particles.clear();
        // One particle per 8 px of width; for example, 800 px gives 100.
        int i = (int)(Math.abs(f1 - f) / 8F);
        for (int j = 0; j < i; j++)
            particles.add(new Particle(colors, f, f1, f2, f3, i, true));

    }

    public void setMode(EffectMode effectmode) {
        mode = effectmode;
    }
}
