/*
 * Exercises remote-control navigation in the browser. In pointer mode, D-pad keys move an
 * on-screen cursor and centre taps through injected script. In nav-bar mode, left and right move a
 * highlight across toolbar buttons. Up at the top edge leaves pointer mode for the bar, and down
 * returns to it; at page edges the keys scroll by 80 px. The helpers press the same key sequences
 * a user would, so the step counts fix the order of the bar's buttons.
 */
package com.galvedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RemoteTest extends AppTestBase {
    private MainActivity.BrowserBridge bridge() {
        return bridge("AndroidBrowser");
    }

    private View cursor() {
        return activity.findViewById(R.id.cursor_view);
    }

    /**
     * A button counts as highlighted when its background is a ColorDrawable of exactly this
     * colour; any other background type throws ClassCastException.
     */
    private boolean highlighted(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor() == Color.parseColor("#3b3b4f");
    }

    private void upToNavBar() {
        // Stops as soon as pointer mode ends; the cap of 30 presses keeps the loop finite if it
        // never does.
        for (int i = 0; i < 30 && bridge().isPointerMode(); i++) press(KeyEvent.KEYCODE_DPAD_UP);
    }

    @Test
    public void pointerModeMovesTheCursorAndTapsAtIt() {
        openBrowser("https://example.org/");
        View container = activity.findViewById(R.id.browser_container);
        // One press right first leaves room to move left; each step is 45 px, so two lefts move
        // 90.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        float x = cursor().getX();
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(x - 90, cursor().getX(), 0.01);

        press(KeyEvent.KEYCODE_DPAD_CENTER);
        String tap = browser().getLastEvaluatedJavascript();
        float tapX = cursor().getX() + cursor().getWidth() / 2f;
        // The US locale keeps a decimal point in %f, so the expected script matches whatever the
        // default locale is.
        assertTrue(tap, tap.contains(String.format(java.util.Locale.US, "var x = %f;", tapX)));
        assertTrue(tap.contains("document.elementFromPoint(x, y)"));

        // 40 steps of 45 px go past the container's width, so the cursor centre clamps at the
        // right edge.
        for (int i = 0; i < 40; i++) press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(container.getWidth(), cursor().getX() + cursor().getWidth() / 2f, 0.01);
        for (int i = 0; i < 40; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        // At the bottom edge, further downs scroll the page by 80 instead of moving the cursor.
        assertTrue(browser().ran("var delta = 80;"));
        assertEquals(container.getHeight(), cursor().getY() + cursor().getHeight() / 2f, 0.01);
    }

    @Test
    public void upAtTheTopEntersTheNavBar() {
        openBrowser("https://example.org/");
        upToNavBar();
        // At the top edge, up first scrolls by -80; further ups move focus to the bar, hide the
        // cursor and highlight the back button.
        assertTrue(browser().ran("var delta = -80;"));
        assertFalse(bridge().isPointerMode());
        assertEquals(View.GONE, cursor().getVisibility());
        assertTrue(highlighted(R.id.btn_back));

        // Two lefts from back reach close; eight rights then end on the pointer-mode button, and
        // the highlight moves with them.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(highlighted(R.id.btn_close));
        for (int i = 0; i < 8; i++) press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(highlighted(R.id.btn_pointer_mode));
        assertFalse(highlighted(R.id.btn_close));
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        // The button two to the left of pointer-mode loads the speed-dial page.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("https://galvedor.download/speeddial.html", browser().getLastLoadedUrl());

        // Down from the bar returns to pointer mode and clears the highlight.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(bridge().isPointerMode());
        assertEquals(View.VISIBLE, cursor().getVisibility());
        assertFalse(highlighted(R.id.btn_home));
    }

    @Test
    public void menuTogglesAndBackGoesBackOrCloses() {
        openBrowser("https://example.org/");
        // Menu and the Y button each toggle pointer mode.
        press(KeyEvent.KEYCODE_MENU);
        assertFalse(bridge().isPointerMode());
        press(KeyEvent.KEYCODE_BUTTON_Y);
        assertTrue(bridge().isPointerMode());

        browser().setCanGoBack(true);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(1, browser().getGoBackInvocations());
        // With no history, back hides the browser container instead of finishing the activity.
        browser().setCanGoBack(false);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.browser_container).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void speedDialKeysGoToThePage() {
        // On the speed-dial page, keys go to the page itself: each press appears twice in the
        // forwarded list, and no cursor tap script is injected.
        openBrowser("https://galvedor.download/speeddial.html");
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(List.of(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER), browser().keys);
        assertTrue(browser().scripts.stream().noneMatch(s -> s.contains("elementFromPoint")));
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.browser_container).getVisibility());
    }

    private EditText openAddressDialog() {
        upToNavBar();
        // Six lefts pin the highlight at the leftmost button, so the five rights then land on the
        // address button wherever the highlight started.
        for (int i = 0; i < 6; i++) press(KeyEvent.KEYCODE_DPAD_LEFT);
        for (int i = 0; i < 5; i++) press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return find((ViewGroup) dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first EditText in the dialog's view tree, or null if
     * there is none.
     */
    private static EditText find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) return (EditText) child;
            EditText inside = child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (inside != null) return inside;
        }
        return null;
    }

    /**
     * Types the text, clicks the given dialog button, then idles so posted work runs.
     */
    private void go(EditText input, String text, int button) {
        input.setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(10);
    }

    @Test
    public void addressDialogOpensAddressesAndSearches() {
        openBrowser("https://example.org/");
        EditText input = openAddressDialog();
        // The field is prefilled with the current URL.
        assertEquals("https://example.org/", input.getText().toString());
        // A bare host gets an https scheme.
        go(input, "galvedor.example", DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://galvedor.example", browser().getLastLoadedUrl());

        // Text containing a space becomes a search query, with the space encoded as %20.
        go(openAddressDialog(), "cat videos", DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://duckduckgo.com/?kae=t&q=cat%20videos", browser().getLastLoadedUrl());

        // Blank text and the negative button both leave the loaded URL unchanged.
        go(openAddressDialog(), "  ", DialogInterface.BUTTON_POSITIVE);
        go(openAddressDialog(), "other.example", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://duckduckgo.com/?kae=t&q=cat%20videos", browser().getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
