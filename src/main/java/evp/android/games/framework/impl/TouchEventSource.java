/*
 * Touch listener contract: getTouchEvents returns the current batch, and flushEvents swaps in
 * newly queued events.
 */
package evp.android.games.framework.impl;

import android.view.View;

import evp.android.games.framework.Input.TouchEvent;

import java.util.List;

public interface TouchEventSource extends View.OnTouchListener
{
    List<TouchEvent> getTouchEvents();

    void flushEvents();
}
