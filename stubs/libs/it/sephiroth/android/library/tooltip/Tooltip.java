package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Stand-in for the target-tooltip library (it.sephiroth.android.library.targettooltip), which no
 * registry here serves: shows the text in a popup above or below its anchor after the show delay,
 * and closes it on a touch or after the close delay.
 */
public final class Tooltip {

  public enum Gravity { LEFT, RIGHT, TOP, BOTTOM, CENTER }

  public static final class ClosePolicy {
    boolean inside, outside;

    public ClosePolicy insidePolicy(boolean close, boolean consume) {
      inside = close;
      return this;
    }

    public ClosePolicy outsidePolicy(boolean close, boolean consume) {
      outside = close;
      return this;
    }
  }

  public static final class Builder {
    final int id;
    View anchor;
    Gravity gravity = Gravity.TOP;
    ClosePolicy closePolicy = new ClosePolicy();
    long closeDelay, showDelay;
    CharSequence text;
    int maxWidth, styleId;

    public Builder(int id) {
      this.id = id;
    }

    public Builder anchor(View view, Gravity gravity) {
      anchor = view;
      this.gravity = gravity;
      return this;
    }

    public Builder closePolicy(ClosePolicy policy, long milliseconds) {
      closePolicy = policy;
      closeDelay = milliseconds;
      return this;
    }

    public Builder activateDelay(long milliseconds) {
      return this;
    }

    public Builder showDelay(long milliseconds) {
      showDelay = milliseconds;
      return this;
    }

    public Builder text(CharSequence text) {
      this.text = text;
      return this;
    }

    public Builder maxWidth(int maxWidth) {
      this.maxWidth = maxWidth;
      return this;
    }

    public Builder withStyleId(int styleId) {
      this.styleId = styleId;
      return this;
    }

    /**
     * The arrow flag is ignored in this stub, so no arrow is drawn, unlike the library, which
     * draws one pointing at the anchor when it is true.
     */
    public Builder withArrow(boolean arrow) {
      return this;
    }

    public Builder withOverlay(boolean overlay) {
      return this;
    }

    public Builder build() {
      return this;
    }
  }

  public static final class TooltipView {
    private final PopupWindow popup;
    private final Builder builder;

    TooltipView(Context context, Builder builder) {
      this.builder = builder;
      TextView text = new TextView(context, null, 0, builder.styleId);
      text.setText(builder.text);
      if (builder.maxWidth > 0) {
        text.setMaxWidth(builder.maxWidth);
      }
      popup = new PopupWindow(text, -2, -2, false);
      popup.setOutsideTouchable(builder.closePolicy.outside);
      if (builder.closePolicy.inside) {
        text.setOnClickListener(v -> popup.dismiss());
      }
    }

    public void show() {
      View anchor = builder.anchor;
      anchor.postDelayed(() -> {
        View content = popup.getContentView();
        content.measure(0, 0);
        // Every gravity except TOP drops the popup below the anchor in this stub, while the
        // library places LEFT and RIGHT tooltips beside it.
        int y = builder.gravity == Gravity.TOP ? -(anchor.getHeight() + content.getMeasuredHeight()) : 0;
        popup.showAsDropDown(anchor, 0, y);
        if (builder.closeDelay > 0) {
          anchor.postDelayed(popup::dismiss, builder.closeDelay);
        }
      }, builder.showDelay);
    }
  }

  public static TooltipView make(Context context, Builder builder) {
    return new TooltipView(context, builder);
  }
}
