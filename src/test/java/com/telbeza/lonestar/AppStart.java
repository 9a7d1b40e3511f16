/*
 * Runs the app for a set time in steps of 100 ms. Each step advances the main looper, lets
 * DevicePart run its services and downloads, and launches any activity the app started in its own
 * package. It then drops finishing activities and shows the last one left, or a showing dialog
 * over it. A PNG is saved whenever that screen's name changes, and the next queued tap text is
 * tried. The activities list, the last saved name and the tap queue carry state from one step to
 * the next.
 */
package com.telbeza.lonestar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README), outside the normal test run: Robolectric is the device. It launches
 * the manifest's launcher activity and does only the device's part: binds the app's own title
 * service, runs the services and jobs that the app starts, completes DownloadManager requests from
 * the stand-in server, starts the app's activities that the app starts, and saves a PNG of each
 * screen it reaches (target/screens), with a line naming it. Options: -Dstart.qualifiers=mcc999
 * (the form variant), -Dstart.taps=Accept,... (texts that the user taps in turn once they show),
 * -Dstart.seconds=60 (how long the device runs).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Test
  public void start() throws Exception {
    // The setting must be read before the launch below, since Robolectric applies qualifiers to
    // activities created after this point.
    String qualifiers = System.getProperty("start.qualifiers", "");
    if (!qualifiers.isEmpty()) {
      // A leading "+" makes Robolectric add these qualifiers to the current ones rather than
      // replace them.
      RuntimeEnvironment.setQualifiers("+" + qualifiers);
    }
    Deque<String> taps = new ArrayDeque<>();
    // Blank entries are skipped, so "Accept, ,Next" queues Accept then Next.
    for (String tap : System.getProperty("start.taps", "").split(",")) {
      if (!tap.trim().isEmpty()) {
        taps.add(tap.trim());
      }
    }
    File screens = new File("target/screens");
    screens.mkdirs();
    // Old files are cleared because save numbers each PNG by how many files the folder already
    // holds.
    for (File old : screens.listFiles()) {
      old.delete();
    }

    Application app = DevicePart.registerTitleService();
    List<Activity> activities = new ArrayList<>();
    activities.add(launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    String shown = null;
    View root = null;
    Activity top = null;
    // The step count is seconds times ten; for example, the default of 60 gives 600 steps of 100
    // ms.
    for (long step = 0; step < Long.getLong("start.seconds", 60) * 10; step++) {
      Thread.sleep(100);
      // The paused main looper only runs posted and delayed tasks when time is advanced here.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      DevicePart.runServices();
      DevicePart.completeDownloads();
      // The loop drains every start request made during this step. Only those naming this app's
      // package are built; others are printed.
      for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
        if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
          activities.add(launch(next));
        } else {
          System.out.println("intent for another app: " + next);
        }
      }
      activities.removeIf(Activity::isFinishing);
      if (activities.isEmpty()) {
        System.out.println("the app closed");
        return;
      }
      // The most recently launched activity that is still alive counts as the one on screen.
      top = activities.get(activities.size() - 1);
      Dialog dialog = ShadowDialog.getLatestDialog();
      boolean dialogShown = dialog != null && dialog.isShowing();
      root = (dialogShown ? dialog.getWindow() : top.getWindow()).getDecorView();
      // An example name is "MainActivity / SomeFragment with the dialog "Terms"", so a new
      // fragment or dialog also counts as a new screen.
      String name = name(top) + (dialogShown ? " with the dialog \"" + firstText(root) + "\"" : "");
      if (!name.equals(shown)) {
        shown = name;
        save(root, screens, top, "screen: " + name);
      }
      // peek keeps a text queued until a tap on it succeeds, so a tap waits for its text to
      // appear.
      if (!taps.isEmpty() && tap(root, taps.peek())) {
        System.out.println("tapped: " + taps.pop());
      }
    }
    save(root, screens, top, "screen at the end: " + shown);
  }

  private static Activity launch(Intent intent) throws ClassNotFoundException {
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() drives the activity through create, start and resume, so it is visible before the
    // next step.
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  private static String name(Activity activity) {
    List<String> parts = new ArrayList<>(Arrays.asList(activity.getClass().getSimpleName()));
    if (activity instanceof FragmentActivity) {
      for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
        if (fragment.isVisible()) {
          parts.add(fragment.getClass().getSimpleName());
        }
      }
    }
    return String.join(" / ", parts);
  }

  private static void save(View root, File screens, Activity top, String line) throws Exception {
    // With two PNGs already saved, the next one is named "03-MainActivity.png".
    File png = new File(screens, String.format("%02d-%s.png", screens.list().length + 1, top.getClass().getSimpleName()));
    // A root that was never laid out is measured within 480 by 800 so that it can still be drawn.
    if (root.getWidth() == 0) {
      root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
      root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }
    // Bitmap.createBitmap rejects a width or height of zero, hence the minimum of 1.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println(line + " -> " + png.getPath());
  }

  private static String firstText(View view) {
    // The search is depth-first for the first visible, non-empty text; for a dialog this is
    // usually its title.
    if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
      return ((TextView) view).getText().toString();
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      String text = firstText(((ViewGroup) view).getChildAt(i));
      if (text != null) {
        return text;
      }
    }
    return null;
  }

  /** A text in a list row that doesn't take clicks itself: the tap goes to its row, as on the device. */
  private static boolean tapRow(View view) {
    // The walk goes up the parents until one of them is an AdapterView, then clicks the child of
    // that list that holds the text.
    for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
      if (row.getParent() instanceof AdapterView) {
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return true;
      }
    }
    return false;
  }

  private static boolean tap(View view, String text) {
    if (view instanceof TextView && view.isShown() && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
      // The match is exact but ignores case. performClick returns false when the view has no click
      // listener, so the tap falls back to its list row.
      return view.performClick() || tapRow(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        // The first matching view in depth-first order gets the tap.
        if (tap(((ViewGroup) view).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }
}
