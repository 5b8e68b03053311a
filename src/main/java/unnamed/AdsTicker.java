package unnamed;

/**
 * Drives the ad bar in the background. It scrolls the text at most once per 200 ms while active,
 * slides the bar in and out, and cycles its visibility on timers. It runs until started is false.
 */
final class AdsTicker extends Thread {

    public final void run() {
        try {
            AdsController.started = true;
            AdsController.setLastTick(System.currentTimeMillis());
            AdsController.lastRefreshTime = AdsController.getLastTick();
            while (AdsController.started) {
                long now = System.currentTimeMillis();
                int sleepTime = 300;
                if (now - AdsController.getLastTick() > 200) {
                    if (AdsController.active) {
                        if (AdsController.needsScroll && AdsController.scrollPending) {
                            AdsController.scrollStartTime = System.currentTimeMillis();
                            AdsController.scrollPending = false;
                        } else if (AdsController.needsScroll) {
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
                // After more than 120000 ms (2 minutes) with hidden false, it sets hidden and
                // paused and pushes the bar out. After more than 240000 ms (4 minutes) with hidden
                // true, it starts sliding back in and sets refreshRequested.
                if (!AdsController.hidden && now - AdsController.lastRefreshTime > 120000L) {
                    AdsController.hidden = true;
                    AdsController.lastRefreshTime = System.currentTimeMillis();
                    AdsController.paused = true;
                    AdsController.scrollOffset = AdsController.barHeight;
                } else if (AdsController.hidden && now - AdsController.lastRefreshTime > 240000L) {
                    AdsController.lastRefreshTime = System.currentTimeMillis();
                    AdsController.active = false;
                    AdsController.paused = false;
                    AdsController.scrollOffset = 0;
                    AdsController.refreshRequested = true;
                } else {
                    try {
                        // Slides the bar one pixel per 100 ms tick, so a barHeight of 20 takes
                        // about 2 seconds. hidden becomes false only once scrollOffset reaches
                        // barHeight.
                        if (AdsController.paused && AdsController.scrollOffset > 0) {
                            AdsController.scrollOffset--;
                            AdsController.scrollPos = 0;
                            sleepTime = 100;
                        } else if (!AdsController.paused && MainScreen.getCurrentScreen() != null && AdsController.scrollOffset < AdsController.barHeight) {
                            sleepTime = 100;
                            AdsController.scrollOffset++;
                        }
                        if (!AdsController.paused && MainScreen.getCurrentScreen() != null && AdsController.scrollOffset == AdsController.barHeight) {
                            AdsController.hidden = false;
                        }
                    } catch (Exception e) {
                    }
                }
                ContentScreen.refreshScreen();
                if (MainScreen.getTopScreen() != null) {
                    ContentScreen.refreshScreen();
                    if (AdsController.isAdEligible(MainScreen.getTopScreen())) {
                        MainScreen.refreshAds();
                    }
                }
                // The loop sleeps 300 ms normally and 100 ms while the bar is sliding.
                Thread.sleep(sleepTime);
            }
        } catch (OutOfMemoryError e) {
            MainScreen.logError("AdsController");
        } catch (Exception e) {
        }
    }
}
