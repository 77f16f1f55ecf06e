// Stands in for osmdroid's MapView: a FrameLayout keeping centre, zoom and overlays, its shown box worked out by Web Mercator; it draws its
// overlays (no tiles) and hands a tap to them, topmost first.
package org.osmdroid.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayManager;

import java.util.List;

public class MapView extends FrameLayout
{
    private static final int MAX_ZOOM = 18;

    private final int _tileSize;
    private final OverlayManager _overlayManager = new OverlayManager();
    private final MapTileProviderBase _tileProvider = new MapTileProviderBase();
    private final ResourceProxy _resourceProxy;
    private final IMapController _controller = new Controller();
    private MapListener _mapListener;
    private GeoPoint _center = new GeoPoint(0d, 0d);
    private int _zoomLevel;
    private int _minZoomLevel;
    private boolean _builtInZoomControls;
    private boolean _multiTouchControls;

    public MapView(Context context, int tileSizePixels)
    {
        super(context);
        this._tileSize = tileSizePixels;
        this._resourceProxy = new ResourceProxyImpl(context);
    }

    public IMapController getController()
    {
        return this._controller;
    }

    public Projection getProjection()
    {
        return new Projection(this);
    }

    public BoundingBoxE6 getBoundingBox()
    {
        double world = this._tileSize * Math.pow(2d, this._zoomLevel);
        double centerX = (this._center.getLongitude() + 180d) / 360d;
        double centerY = mercatorY(this._center.getLatitude());
        double halfWidth = this.getWidth() / world / 2d;
        double halfHeight = this.getHeight() / world / 2d;
        double west = (halfWidth >= 0.5d) ? -180d : (((centerX - halfWidth) * 360d) - 180d);
        double east = (halfWidth >= 0.5d) ? 180d : (((centerX + halfWidth) * 360d) - 180d);
        return new BoundingBoxE6(latitude(centerY - halfHeight), Math.min(180d, east), latitude(centerY + halfHeight), Math.max(-180d, west));
    }

    public int getZoomLevel()
    {
        return this._zoomLevel;
    }

    /**
     * Always false, because animateTo here moves the centre at once; osmdroid's MapView reports
     * true while an animated scroll is running.
     */
    public boolean isAnimating()
    {
        return false;
    }

    public void setMapListener(MapListener listener)
    {
        this._mapListener = listener;
    }

    public void setMinZoomLevel(Integer zoomLevel)
    {
        this._minZoomLevel = (zoomLevel == null) ? 0 : zoomLevel;
    }

    /**
     * The flag is only stored: this stub shows no zoom buttons, unlike osmdroid's MapView, which
     * shows them when this is on.
     */
    public void setBuiltInZoomControls(boolean on)
    {
        this._builtInZoomControls = on;
    }

    /**
     * The flag is only stored: this stub never pans or zooms on a drag or a pinch, unlike
     * osmdroid's MapView, which does so when this is on.
     */
    public void setMultiTouchControls(boolean on)
    {
        this._multiTouchControls = on;
    }

    public List<Overlay> getOverlays()
    {
        return this._overlayManager;
    }

    public OverlayManager getOverlayManager()
    {
        return this._overlayManager;
    }

    public MapTileProviderBase getTileProvider()
    {
        return this._tileProvider;
    }

    public ResourceProxy getResourceProxy()
    {
        return this._resourceProxy;
    }

    /**
     * Only the overlays are drawn, with shadow always false; osmdroid's MapView draws map tiles
     * beneath them.
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        for (Overlay overlay : this._overlayManager)
        {
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Every ACTION_UP, even one that ends a drag, goes to the overlays as a confirmed single tap,
     * and it goes at once. Android's GestureDetector, which osmdroid uses, waits to rule out a
     * double tap and sends no tap after a drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        for (int i = this._overlayManager.size() - 1; (event.getActionMasked() == MotionEvent.ACTION_UP) && (i >= 0); i--)
        {
            if (this._overlayManager.get(i).onSingleTapConfirmed(event, this))
            {
                break;
            }
        }
        return true;
    }

    void toPixels(IGeoPoint point, Point result)
    {
        double world = this._tileSize * Math.pow(2d, this._zoomLevel);
        double x = ((point.getLongitude() - this._center.getLongitude()) / 360d) * world;
        double y = (mercatorY(point.getLatitude()) - mercatorY(this._center.getLatitude())) * world;
        result.set((int) Math.round(x + (this.getWidth() / 2d)), (int) Math.round(y + (this.getHeight() / 2d)));
    }

    private static double mercatorY(double latitude)
    {
        double sin = Math.max(-0.9999d, Math.min(0.9999d, Math.sin(Math.toRadians(latitude))));
        return 0.5d - (Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI));
    }

    private static double latitude(double y)
    {
        double clamped = Math.max(0d, Math.min(1d, y));
        return 90d - Math.toDegrees(2d * Math.atan(Math.exp((clamped - 0.5d) * 2d * Math.PI)));
    }

    private final class Controller implements IMapController
    {
        @Override
        public int setZoom(int zoomLevel)
        {
            int zoom = Math.max(MapView.this._minZoomLevel, Math.min(MAX_ZOOM, zoomLevel));
            if (zoom != MapView.this._zoomLevel)
            {
                MapView.this._zoomLevel = zoom;
                if (MapView.this._mapListener != null)
                {
                    MapView.this._mapListener.onZoom(new ZoomEvent());
                }
                MapView.this.invalidate();
            }

            return MapView.this._zoomLevel;
        }

        @Override
        public void animateTo(IGeoPoint point)
        {
            MapView.this._center = new GeoPoint(point.getLatitude(), point.getLongitude());
            if (MapView.this._mapListener != null)
            {
                MapView.this._mapListener.onScroll(new ScrollEvent());
            }
            MapView.this.invalidate();
        }

        @Override
        public void zoomToSpan(BoundingBoxE6 boundingBox)
        {
            int width = MapView.this.getWidth();
            int height = MapView.this.getHeight();
            if ((width == 0) || (height == 0))
            {
                return;
            }

            double spanX = (boundingBox.getLonEast() - boundingBox.getLonWest()) / 360d;
            double spanY = mercatorY(boundingBox.getLatSouth()) - mercatorY(boundingBox.getLatNorth());
            double zoomX = (spanX > 0d) ? log2(width / (MapView.this._tileSize * spanX)) : MAX_ZOOM;
            double zoomY = (spanY > 0d) ? log2(height / (MapView.this._tileSize * spanY)) : MAX_ZOOM;
            this.setZoom((int) Math.floor(Math.min(zoomX, zoomY)));
        }

        private double log2(double value)
        {
            return Math.log(value) / Math.log(2d);
        }
    }
}
