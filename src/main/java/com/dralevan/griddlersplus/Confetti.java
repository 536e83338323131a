/*
 * Animates particles falling over a rectangle. start fills particles with one particle per 8 px of
 * width, and each draw(Canvas) call paints every particle and advances it one step, respawning any
 * particle that leaves the area. The mode set with setMode chooses between nothing, small colored
 * rectangles and the supplied drawable. start resets the mode to NONE, so setMode must follow
 * start before anything shows.
 */
package com.dralevan.griddlersplus;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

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

        /**
         * One Paint shared by all particles; its color is set just before each particle draws.
         */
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
         * Uniform float in [min, max).
         */
        public final float randomFloat(float min, float max) {
            return (min + GriddlerUtils.RANDOM.nextFloat() * (max - min));
        }

        /**
         * Uniform int in [min, max - 1]; max must exceed min or nextInt throws.
         */
        public final int randomInt(int min, int max) {
            return min + GriddlerUtils.RANDOM.nextInt(max - min);
        }

        /**
         * Draws one frame and then advances the particle. index is its list index, which staggers the
         * wobble and picks the respawn style.
         */
        public void draw(Canvas canvas, int index, Drawable drawable) {
            Particle.paint.setColor(color);
            if (drawable == null) {
                canvas.drawRect(posX + wiggle + size / 4F, posY, posX + wiggle, wiggle + posY + size / 4F, paint);
            } else {
                canvas.save();
                canvas.translate(posX, posY);
                drawable.setBounds(0, 0, (int)size / 2, (int)size / 2);
                drawable.draw(canvas);
                canvas.restore();
            }
            driftPhase = 0.05F + driftPhase;
            wobblePhase = wobblePhase + wobbleSpeed;
            // Every step moves the particle down. For size 20 the step runs from (-1 + 3 + 10) / 4
            // = 3 px to (1 + 3 + 10) / 4 = 3.5 px per frame, while the sin term sways it up to 3
            // px sideways.
            posY += (float)((Math.cos(driftPhase + swayOffset) + 3D + (double)(size / 2F)) / 4D);
            posX += (float)(3D * Math.sin(driftPhase));
            // Dividing index by 3 offsets the wobble of neighbouring particles so they do not
            // swing together; wiggle stays within ±15.
            wiggle = (float)Math.sin(wobblePhase - (float)((float)index / 3F)) * 15.0F;
            // Respawn particles that left the area
            if (wrap && isOffscreen()) {
                // Odd multiples of 5 (5, 15, 25 and so on) re-enter from a side edge. Every other
                // index drops back in from a band up to 200 px above top.
                if (index % 5 > 0 || index % 2 == 0) {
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

        public boolean isOffscreen() {
            // Only the bottom edge ends a particle vertically, so particles spawned above top keep
            // falling in. Sideways they get 20 px of slack.
            return (posX > 20F + right || posX < left - 20F || posY > bottom );
        }

        public Particle(int colors[], float left, float right, float top, float bottom, int swayBase, boolean wrap) {
             // Picks a random entry, so colors must not be empty.
             color = colors[randomInt(0, colors.length)];
             this.left = left;
             this.right = right;
             this.top = top;
             this.bottom = bottom;
             this.wrap = wrap;
             posX = randomFloat(left, right);
             // Starts anywhere from -bottom up to top, so many particles begin above the area and
             // fall in over time.
             posY = randomFloat(-bottom, top);
             // Size is the shorter side divided by 10 to 19, so a 1080 x 1920 area gives sizes
             // from 108 down to about 57.
             size = Math.min(Math.abs(bottom - top), Math.abs(right - left)) / (float)randomInt(10, 20);
             swayOffset = randomInt(swayBase, swayBase + 10);
             wiggle = randomInt(0, 10) - 10;
             wobbleSpeed = 0.07F + GriddlerUtils.RANDOM.nextFloat() * 0.09F;
             wobblePhase = 0.0F;
        }
    }
    public final List<Particle> particles = new ArrayList<>();

    public Drawable drawable;
    public EffectMode mode;
    public final int colors[] = {
        Color.BLUE, Color.GREEN, Color.CYAN, Color.YELLOW, Color.RED, Color.MAGENTA
    };

    public void draw(Canvas canvas) {
        if (mode != EffectMode.NONE)
        for (int i = 0; i < particles.size(); i++)
            particles.get(i).draw(canvas, i, mode != EffectMode.DRAWABLE ? null : drawable);

    }

    public EffectMode getMode() {
        return mode;
    }

    public void start(Drawable drawable, float left, float right, float top, float bottom) {
        mode = EffectMode.NONE;
        this.drawable = drawable;
        particles.clear();
        // An area 800 px wide gets 100 particles, and that count also serves as every particle's
        // sway base.
        int count = (int)(Math.abs(right - left) / 8F);
        for (int index = 0; index < count; index++)
            particles.add(new Particle(colors, left, right, top, bottom, count, true));

    }

    public void setMode(EffectMode mode) {
        this.mode = mode;
    }
}
