/*
 * Background loop that animates the ad bar for as long as AdsController.started stays true. Each
 * pass advances or pauses the text scroll, then either fires one of the show or hide timers or
 * slides the bar one pixel. It then asks the screens to repaint and refreshes ads on an eligible
 * top screen. It sleeps 100 ms while sliding and 300 ms otherwise; any exception ends the loop
 * without a report, and running out of memory is logged.
 */
package unnamed;

final class AdsTicker extends Thread {

    public final void run() {
        try {
            AdsController.started = true;
            AdsController.setLastTick(System.currentTimeMillis());
            AdsController.lastRefreshTime = AdsController.getLastTick();
            while (AdsController.started) {
                long now = System.currentTimeMillis();
                int sleepTime = 300;
                // Steps run only for an active bar. lastTick is not updated while the bar is
                // inactive, so the first step after it turns active can happen at once.
                if (now - AdsController.getLastTick() > 200) {
                    if (AdsController.active) {
                        // When overflowing text has scrolled far enough to fit, paintBar sets
                        // scrollPending and this records the start of a 1000 ms pause. After the
                        // pause scrollPos returns to 0 and the text shows from its start again.
                        // Text that still overflows loses one leading character per step.
                        if (AdsController.textFits && AdsController.scrollPending) {
                            AdsController.scrollStartTime = System.currentTimeMillis();
                            AdsController.scrollPending = false;
                        } else if (AdsController.textFits) {
                            if (now - AdsController.scrollStartTime > 1000) {
                                AdsController.scrollPos = 0;
                                AdsController.scrollStartTime = 0;
                            }
                        } else {
                            AdsController.scrollPos++;
                        }
                        AdsController.setLastTick(System.currentTimeMillis());
                    }
                }
                // After more than 120000 ms (2 minutes) with barShown false, it sets barShown and
                // slidingIn and puts the bar below its place, from where it slides in. After more
                // than 240000 ms (4 minutes) with barShown true, it starts sliding the bar out and
                // sets refreshRequested.
                if (!AdsController.barShown && now - AdsController.lastRefreshTime > 120000L) {
                    AdsController.barShown = true;
                    AdsController.lastRefreshTime = System.currentTimeMillis();
                    AdsController.slidingIn = true;
                    AdsController.scrollOffset = AdsController.barHeight;
                } else if (AdsController.barShown && now - AdsController.lastRefreshTime > 240000L) {
                    AdsController.lastRefreshTime = System.currentTimeMillis();
                    AdsController.active = false;
                    AdsController.slidingIn = false;
                    AdsController.scrollOffset = 0;
                    AdsController.refreshRequested = true;
                } else {
                    try {
                        // Slides the bar one pixel per 100 ms tick, so a barHeight of 20 takes
                        // about 2 seconds. barShown becomes false only once scrollOffset reaches
                        // barHeight.
                        if (AdsController.slidingIn && AdsController.scrollOffset > 0) {
                            // Holding scrollPos at 0 keeps the text at its start while the bar
                            // slides in.
                            AdsController.scrollOffset--;
                            AdsController.scrollPos = 0;
                            sleepTime = 100;
                        } else if (!AdsController.slidingIn && MainScreen.getCurrentScreen() != null && AdsController.scrollOffset < AdsController.barHeight) {
                            sleepTime = 100;
                            AdsController.scrollOffset++;
                        }
                        if (!AdsController.slidingIn && MainScreen.getCurrentScreen() != null && AdsController.scrollOffset == AdsController.barHeight) {
                            AdsController.barShown = false;
                        }
                    } catch (Exception e) {
                    }
                }
                // Repaint is requested on every pass, and once more when a top screen exists, with
                // ads refreshed only for eligible screens.
                ContentScreen.refreshScreen();
                if (MainScreen.getTopScreen() != null) {
                    ContentScreen.refreshScreen();
                    if (AdsController.isAdEligible(MainScreen.getTopScreen())) {
                        MainScreen.refreshAds();
                    }
                }
                Thread.sleep(sleepTime);
            }
        } catch (OutOfMemoryError e) {
            MainScreen.logError("AdsController");
        } catch (Exception e) {
        }
    }
}
