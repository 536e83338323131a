/*
 * Operations that set z-order, stroke width, points, style, bounds, rotation, position and title
 * on an OverlayTarget, plus calls to clear or dispose of it; each method takes the target it acts
 * on as its first argument.
 */
package unnamed;

public interface StyleWriter
{
    void setZIndex(final OverlayTarget target, final float zIndex);
    
    void setStrokeWidth(final OverlayTarget target, final float width);
    
    void setPoints(final OverlayTarget target, final OverlayPoints points);
    
    void setStyle(final OverlayTarget target, final OverlayStyle style);
    
    void setBounds(final OverlayTarget target, final OverlayBounds bounds);
    
    void setRotation(final OverlayTarget target, final float rotation);
    
    void dispose(final OverlayTarget target);
    
    void clearOverlay(final OverlayTarget target);
    
    void setPosition(final OverlayTarget target, final OverlayPosition position);
    
    void setTitle(final OverlayTarget target, final String title);
}
