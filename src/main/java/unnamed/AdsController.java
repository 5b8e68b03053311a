/*
 * Fetches, holds and paints an ad bar at the bottom of eligible screens, with two ad slots; the
 * static chatScreen flag picks the slot that getCurrentAd, setCurrentAd, the XML callbacks and
 * buildAdUrl use. The first call to attach while started is false builds the two gradients and
 * starts AdsTicker. That thread then drives scrolling and sliding through the shared static fields
 * that paintBar reads. As an XmlHandler, each instance fills the chosen slot from a response
 * document and passes finished ads to its listener.
 */
package unnamed;

import com.quabedor.Quabedor;

import haamoon.j2me.blogfa.com.MasterGlyphRender;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AdsController implements XmlHandler {

    /**
     * Slot used while chatScreen is true.
     */
    private static ChatMessage primaryAd;
    /**
     * Last parsed ad whose text was not the unavailable marker; it is passed to the listener again
     * when a later response carries no ad.
     */
    private static ChatMessage lastResponseAd;
    /**
     * Slot used while chatScreen is false.
     */
    private static ChatMessage secondaryAd;
    /**
     * Built in attach with barHeight rows and null before that; paintBar uses this one while
     * active and gradientIdle otherwise.
     */
    private static int[] gradientActive;
    private static int[] gradientIdle;
    public static int barHeight;
    /**
     * Vertical shift of the bar: 0 shows it in place and barHeight hides it fully below its slot.
     */
    public static int scrollOffset;
    public static boolean barShown;
    public static boolean active;
    public static boolean inResponse;
    public static String label;
    public static long lastRefreshTime;
    public static ChatMessage currentAd;

    public static boolean adsVisible;
    private static MainScreen host;
    public static boolean started;
    public static long lastClosedTime;
    public static boolean chatScreen;
    public static byte mode;
    public static boolean refreshRequested;
    public static int status;
    public static boolean bannerPending;
    public static boolean refreshStarted;
    /**
     * Number of leading characters cut from the ad text; paintBar resets it to 0 when it runs past
     * the end.
     */
    public static int scrollPos;
    public static boolean textFits;
    public static long scrollStartTime;
    public static boolean scrollPending;
    public static boolean slidingIn;
    private static long lastTick;
    /**
     * Text of the latest element inside a response, applied to the ad when that element's end tag
     * arrives.
     */
    private String currentText;
    private AdsListener callback;

    static {
        String nid = ChatMessage.getSettings().networkId;
        // The bar starts with barShown and slidingIn set. paintBar draws only while barShown is
        // true, and AdsTicker's timers switch these flags.
        barShown = true;
        label = "";
        slidingIn = true;
    }

    static MainScreen getHost() {
        return host;
    }

    public AdsController(AdsListener callback) {
        this.callback = callback;
    }

    public static ChatMessage getPrimaryAd() {
        return primaryAd;
    }

    public static ChatMessage getCurrentAd() {
        if (chatScreen) {
            return primaryAd;
        }
        return secondaryAd;
    }

    public static void setCurrentAd(ChatMessage ad) {
        if (chatScreen) {
            primaryAd = ad;
        } else {
            secondaryAd = ad;
        }
    }

    public static ChatMessage getSecondaryAd() {
        return secondaryAd;
    }

    /**
     * Only a ContactListScreen of kind 5 or any ChatState qualifies; every other screen, and null,
     * gives false.
     */
    public static boolean isAdEligible(DisplayScreen screen) {
        if (screen instanceof ContactListScreen) {
            ContactListScreen list = (ContactListScreen) screen;
            if (list.kind == 5) {
                return true;
            }
        }

        if (screen instanceof ChatState) {
            return true;
        }
        return false;
    }

    /**
     * Both image and text must be present, and neither may hold its unavailable marker string.
     */
    public static boolean isValidAd(ChatMessage ad) {
        if (ad != null && ad.image != null && ad.text != null
                && !ad.image.equals("-img unavailable-")
                && !ad.text.equals("-ad unavailable-")) {
            return true;
        }
        return false;
    }

    /**
     * Draws the bar at the bottom of the screen, above the footer, shifted down by scrollOffset: 0
     * shows it fully and barHeight pushes it below the clip. Returns rowY minus lineHeight
     * when it draws and rowY unchanged when it skips. The clip is restored afterwards at
     * full screen width.
     */
    public static int paintBar(Graphics2 g, String text, int rowY, DisplayScreen screen, Font font, int y, int lineHeight) {
        if (!barShown) {
            return rowY;
        }

        // barTop is the bar's top edge when fully shown; the fill, gradient and text all add
        // scrollOffset to it.
        int barTop = DisplayScreen.getScreenHeight() - barHeight - screen.getFooterHeight();
        int savedClipY = g.getClipY();
        int savedClipH = g.getClipHeight();

        // Clipping to the bar's slot hides the part that has slid below it.
        g.setClip(0, barTop, DisplayScreen.getScreenWidth(), barHeight);
        g.setColor(16777215);
        g.fillRect(0, barTop + scrollOffset, DisplayScreen.getScreenWidth(), barHeight);

        int bgY = barTop + scrollOffset;
        int bgW = DisplayScreen.getScreenWidth() - 12;
        int bgColor = active ? 52428 : 5086913;
        int[] gradient = active ? gradientActive : gradientIdle;
        // The gradient is inset 6 pixels from each side, so it spans the screen width minus 12.
        GradientUtil.drawGradient(g, 6, bgY, bgW, bgColor, gradient);

        g.setColor(16777215);
        int fontSize = font.getSize();
        int fontFace = font.getFace();
        Font boldFont = UiHelper.createFont(fontFace, Font.STYLE_UNDERLINED, fontSize);
        g.setFont(boldFont);

        // An inactive bar does not scroll, so its text always starts at the first character.
        if (!active) {
            scrollPos = 0;
        }

        int anchorX = 7;
        int anchorFlags = Graphics.BASELINE | Graphics.LEFT;
        String displayText = "";

        // If the ticker has pushed scrollPos past the end, for example 11 on a 10-character text,
        // substring throws and scrolling restarts at 0.
        try {
            displayText = text.substring(scrollPos);
        } catch (IndexOutOfBoundsException e) {
            scrollPos = 0;
            displayText = text.substring(scrollPos);
        }

        // The width includes the 7-pixel left inset. On a 176-pixel screen, any textWidth of 169
        // or more overflows.
        int textWidth = 7 + MasterGlyphRender.stringWidth(boldFont, displayText);
        // textFits is set when the text fits. AdsTicker advances scrollPos only while
        // textFits is false, dropping one leading character per tick.
        boolean overflow = textWidth >= DisplayScreen.getScreenWidth() - 7;
        textFits = !overflow;

        // Inactive text is passed through TextWrap.fitText with the screen width minus 14 instead
        // of scrolling.
        if (!active) {
            displayText = TextWrap.fitText(boldFont, DisplayScreen.getScreenWidth() - 14, displayText);
        }

        // Text that fits from its first character is centred. Text that fits only after scrolling
        // stays left-aligned and, if no pause is running yet, asks the ticker to start one.
        if (textFits) {
            if (scrollPos == 0) {
                anchorFlags = Graphics.BASELINE | Graphics.HCENTER;
                anchorX = DisplayScreen.getScreenWidth() / 2;
            } else if (scrollStartTime == 0) {
                scrollPending = true;
            }
        }

        g.drawString(displayText, anchorX, barTop + y + scrollOffset, anchorFlags);
        g.setClip(0, savedClipY, DisplayScreen.getScreenWidth(), savedClipH);
        return rowY - lineHeight;
    }

    /**
     * Can be called again, but the gradients and the ticker are created only while started is
     * false, and AdsTicker sets started when it begins running.
     */
    public static void attach(MainScreen screen) {
        host = screen;

        if (MainScreen.getTopScreen() instanceof ChatState) {
            if (primaryAd != null && !primaryAd.text.equals("-ad unavailable-")) {
                ChatState chatState = (ChatState) MainScreen.getTopScreen();
                chatState.showAd(primaryAd);
            }
        }

        if (!started) {
            // barHeight must already be set, since it sizes both gradients and the starting
            // offset; the bar starts fully hidden and the ticker slides it in.
            scrollOffset = barHeight;
            gradientActive = GradientUtil.createGradient(52428, 1214855, barHeight);
            gradientIdle = GradientUtil.createGradient(5086913, 3569560, barHeight);
            new AdsTicker().start();
        }
    }

    /**
     * Builds the request URL from the ad domain, the network id and the client version, plus fixed
     * size and type values; the pos parameter names the chat or the profile placement according to
     * chatScreen. ChatMessage.prepare runs before the domain is read.
     */
    public static String buildAdUrl() {
        StringBuffer url = new StringBuffer();
        StringBuffer base = new StringBuffer();

        base.append("http://mobileads.");
        ChatMessage.prepare();
        base.append(ChatMessage.getAdDomain());
        base.append("/get.html");
        base.append("?v=" + 0);
        base.append("&nid=" + ChatMessage.getSettings().networkId);
        base.append("&cid=" + "MIDP");
        base.append("&cv=" + Quabedor.getVersion());
        base.append("&w=" + "20");
        base.append("&h=" + "20");
        base.append("&t=" + "1");
        url.append(base.toString());

        if (chatScreen) {
            url.append("&pos=MIDP%20chat%20screen%20bottom");
        } else {
            url.append("&pos=MIDP%20profile%20screen");
        }

        return url.toString();
    }

    /**
     * A response tag, in any letter case, opens a fresh ad in the slot chosen by chatScreen and
     * clears pending text; other start tags do nothing.
     */
    public final void onStartTag(String tag, Hashtable attrs) {
        if (tag.toLowerCase().equals("response")) {
            inResponse = true;
            if (chatScreen) {
                primaryAd = new ChatMessage();
            } else {
                secondaryAd = new ChatMessage();
            }
            currentText = null;
        }
    }

    /**
     * Text outside a response is dropped so it cannot be applied to the ad.
     */
    public final void onText(String text) {
        if (!inResponse) {
            currentText = null;
        } else {
            currentText = text;
        }
    }

    /**
     * Routes the closed element's text by tag name compared in lower case. img, text, imp and
     * action fill image, text, reportUrl and a trimmed action; id and exp leave the ad unchanged,
     * and unknown tags are ignored. Closing response hands the ad to the listener.
     */
    private void applyAdField(ChatMessage ad, String field) {
        if (!field.toLowerCase().equals("id")) {
            if (!field.toLowerCase().equals("exp")) {
                if (!field.toLowerCase().equals("text")) {
                    if (field.toLowerCase().equals("img")) {
                        ad.image = currentText;
                    } else if (!field.toLowerCase().equals("imp")) {
                        if (!field.toLowerCase().equals("action")) {
                            if (!field.toLowerCase().equals("response")) {
                                return;
                            }

                            // When the response carried the unavailable marker, the listener gets
                            // the earlier good ad instead and lastResponseAd keeps it; with no
                            // earlier ad, nothing is reported.
                            if (ad.text.compareTo("-ad unavailable-") == 0) {
                                if (lastResponseAd != null) {
                                    callback.onAdReceived(lastResponseAd);
                                }
                            } else {
                                lastResponseAd = ad;
                                callback.onAdReceived(ad);
                            }
                        } else {
                            ad.action = currentText.trim();
                        }
                    } else {
                        ad.reportUrl = currentText;
                    }
                } else {
                    ad.text = currentText;
                }
            } else {
                String adExpiry = currentText;
            }
        } else {
            String adId = currentText;
        }
    }

    /**
     * Fields go to the same slot onStartTag created, so chatScreen must not change during a parse
     * or the fields land in the other slot.
     */
    public final void onEndTag(String tag) {
        if (inResponse) {
            if (chatScreen) {
                applyAdField(primaryAd, tag);
            } else {
                applyAdField(secondaryAd, tag);
            }
        }
    }

    /**
     * Parse errors are ignored, and the slot keeps any fields filled before the error.
     */
    public final void onParseError() {
    }

    /**
     * Records the time of the last scroll step; AdsTicker spaces steps more than 200 ms apart
     * using it.
     */
    static long setLastTick(long val) {
        lastTick = val;
        return lastTick;
    }

    static long getLastTick() {
        return lastTick;
    }
}
