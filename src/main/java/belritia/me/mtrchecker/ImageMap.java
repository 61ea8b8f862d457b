package belritia.me.mtrchecker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the route map image, fitted to the view. The whole map is one area, id 0: a tap on it goes
 * to the handlers, and once a bubble is shown a tap goes to the handlers as a tap on that bubble.
 */
public class ImageMap extends ImageView {

    public interface OnImageMapClickedHandler {
        void onImageMapClicked(int id, ImageMap imageMap);

        void onBubbleClicked(int id);
    }

    private final List<OnImageMapClickedHandler> handlers = new ArrayList<>();
    private int bubbleId = -1;

    public ImageMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void processZoom() {
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void addOnImageMapClickedHandler(OnImageMapClickedHandler handler) {
        handlers.add(handler);
    }

    public void showBubble(int id) {
        bubbleId = id;
    }

    @Override
    public boolean performClick() {
        int shownBubble = bubbleId;
        bubbleId = -1;
        for (OnImageMapClickedHandler handler : handlers) {
            if (shownBubble == -1) handler.onImageMapClicked(0, this);
            else handler.onBubbleClicked(shownBubble);
        }
        return super.performClick();
    }
}
