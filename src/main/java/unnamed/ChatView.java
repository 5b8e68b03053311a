package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

import haamoon.j2me.blogfa.com.MasterGlyphRender;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatView extends ListPanel {

    private static Vector pingedItems = new Vector();
    private static ListRenderer renderer;
    private Object selectedItem;
    private int selectedIndex;
    private Vector entries;
    private Vector messageLists;
    private ChatMessage senderColors = null;
    private Hashtable linkRowsByItem = null;
    private boolean centerVertically = true;
    private int separatorHeight;
    private Font normalFont;
    private Font lineFont;
    private Font boldFontCache = null;
    private int normalAscent;
    private int lineAscent;
    private int lineHeight;
    private int wrapWidth;
    private static final char[] httpBuffer = new char[]{};
    private static final char[] wwwBuffer = new char[]{};
    private static final char[] delimiters = new char[]{};
    private static final String[] linkPrefixes = new String[]{"", "", ""};

    private Font getBoldFont() {
        if (this.boldFontCache == null) {
            this.boldFontCache = UiHelper.createFont(this.normalFont.getFace(), this.normalFont.getStyle() | Font.STYLE_UNDERLINED, this.normalFont.getSize());
        }
        return this.boldFontCache;
    }

    public static ListRenderer getRenderer() {
        return renderer;
    }

    public final void appendText(Object item, String sender, String text, String extra) {
        this.appendMessage(item, sender, text, null, null);
    }

    public final void setViewHeight(int height) {
        this.viewHeight = height;
    }

    private MessageRow getRow(int index) {
        return (MessageRow) this.getCurrentLinkRows().elementAt(index);
    }

    private int computeLineHeight(boolean forMessage) {
        if (forMessage) {
            int height = ChatMessage.getMaxHeight() + 4;
            if (height != 0 && this.lineFont.getHeight() <= height) {
                return height;
            } else {
                this.centerVertically = false;
                return this.lineFont.getHeight();
            }
        } else {
            return this.lineFont.getHeight() + 2;
        }
    }

    public final boolean canSelectIndex(int index) {
        return this.checkScrollBounds(index, false);
    }

    public final boolean addAndSelect(Object item) {
        boolean added = this.addEntry(item);
        this.selectedItem = item;
        this.selectedIndex = this.indexOfEntry(item);
        this.updateScrollLimits();
        return added;
    }

    public final boolean addEntry(Object item) {
        if (this.indexOfEntry(item) == -1) {
            synchronized (this.entries) {
                this.entries.addElement(item);
            }

            this.messageLists.addElement(new Vector(50));
            this.linkRowsByItem.put(item, new Vector());
            // with no entry selected (the last one was closed) the new entry is selected
            if (this.selectedIndex == -1) {
                this.selectedIndex = this.entries.size() - 1;
                this.selectedItem = item;
            }
            return true;
        } else {
            return false;
        }
    }

    public final Vector getLinkRows(Object key) {
        Vector rows = null;
        if (!this.linkRowsByItem.isEmpty()) {
            rows = (Vector) this.linkRowsByItem.get(key);
        }

        if (rows == null) {
            rows = new Vector();
            this.linkRowsByItem.put(key, rows);
        }

        return rows;
    }

    public static void addContactIfAbsent(Object group, ContactRef contact) {
        ContactGroup contactGroup = (ContactGroup) group;
        if (contactGroup.getMembers().indexOf(contact) == -1) {
            contactGroup.addContact(contact);
        }
    }

    public static void removeContact(Object group, ContactRef contact) {
        ((ContactGroup) group).removeContact(contact);
    }

    private static boolean isMarkedLine(String text) {
        return text != null && (text.startsWith("\u0001") || text.startsWith("\u0005") || text.startsWith("\u0005") || text.startsWith("\u0005") || text.startsWith("\u0005") || text.startsWith("\u0005") || text.startsWith("\u0005"));
    }

    public final boolean canHighlight() {
        return false;
    }

    public final int getViewHeight() {
        return this.viewHeight;
    }

    public final Object getSelectedItem() {
        return this.selectedItem;
    }

    public final Vector getEntries() {
        return this.entries;
    }

    public final Vector getCurrentLinkRows() {
        return this.getLinkRows(this.entries.elementAt(this.selectedIndex));
    }

    public final void updateScrollLimits() {
        Vector messages = (Vector) this.messageLists.elementAt(this.selectedIndex);
        int rowHeight = this.computeLineHeight(true);
        this.contentHeight = 0;
        if (messages != null) {
            for (int i = 0; i < messages.size(); ++i) {
                ChatMessage message = (ChatMessage) messages.elementAt(i);
                if (message != null) {
                    if (!isMarkedLine(message.text)) {
                        this.contentHeight += rowHeight;
                    } else {
                        this.contentHeight += this.separatorHeight;
                    }
                }
            }
        }

        if (this.contentHeight <= this.viewHeight - this.lineHeight - 3) {
            this.scrollPos = 0;
        } else {
            this.scrollPos = this.viewHeight - this.lineHeight - 3 - this.contentHeight;
        }
    }

    private void scrollDown() {
        int remaining = this.contentHeight + this.scrollPos - (this.viewHeight - this.lineHeight - 3);
        if (remaining > 0) {
            int step = ChatMessage.getMaxHeight();
            if (step == 0) {
                step = this.lineFont.getHeight();
            }

            if (step > remaining) {
                step = remaining;
            }

            this.scrollPos -= step;
        }
    }

    private void scrollUp() {
        int remaining = -this.scrollPos;
        if (remaining > 0) {
            int step = ChatMessage.getMaxHeight();
            if (step == 0) {
                step = this.lineFont.getHeight();
            }

            if (step > remaining) {
                step = remaining;
            }

            this.scrollPos += step;
        }
    }

    public final void initLayout(DisplayScreen screen) {
        this.normalFont = UiHelper.getFont(UiHelper.getDefaultFont());
        this.normalAscent = UiHelper.getFontAscent(this.normalFont);
        this.lineFont = UiHelper.getChatFont(ChatMessage.getSettings().chatFont);
        this.lineAscent = UiHelper.getFontAscent(this.lineFont);
        if (this.boldFontCache != null) {
            this.boldFontCache = null;
            this.getBoldFont();
        }

        this.lineHeight = this.lineFont.getHeight();
        if (renderer == null) {
            renderer = new ListRenderer(screen, this.contentWidth, this.lineHeight);
        } else {
            renderer.setHeight(this.lineHeight);
        }

        this.separatorHeight = this.computeLineHeight(false);
    }

    public final void clearEntries() {
        this.entries = null;
        this.messageLists = null;
        this.entries = new Vector();
        this.messageLists = new Vector();
    }

    public ChatView(int width, int height, DisplayScreen screen) {
        super(0, 20, 0, 0, 0, 0, screen);
        this.width = width;
        this.contentWidth = this.width;
        this.init();
        this.viewHeight = height;
        this.entries = new Vector();
        this.messageLists = new Vector();
        this.senderColors = new ChatMessage(false, false, false, false);
        this.initLayout(screen);
        this.wrapWidth = DisplayScreen.getScreenWidth() - 5 - 1 - 2;
        this.linkRowsByItem = new Hashtable();
    }

    public final void removeEntry(Object item) {
        int index = this.indexOfEntry(item);
        if (index >= 0) {
            Vector messages = (Vector) this.messageLists.elementAt(index);
            if (messages != null) {
                messages.removeAllElements();
                this.messageLists.removeElementAt(index);
            }

            synchronized (this.entries) {
                this.entries.removeElementAt(index);
            }

            if (index == this.selectedIndex) {
                this.selectedIndex = -1;
                this.selectedItem = null;
                this.senderColors.reset();
                this.mainScreen.closeChat(true);
            } else if (index < this.selectedIndex) {
                this.selectedIndex--;
            }

            MainScreen.redraw();
            MainScreen.updateView();
        }
    }

    public final void sendWithPing(String text, String messageId) {
        if (this.selectedItem instanceof RosterItem) {
            RosterItem item = (RosterItem) this.selectedItem;
            if (!pingedItems.contains(this.selectedItem) && item.getStatus() == 5 && item.hasFeature("notifiable-on")) {
                pingedItems.addElement(this.selectedItem);
                this.removeMessagesByPrefix(this.selectedItem, "PINGSEND");
                String name;
                if (item.nickname != null && !item.nickname.equals("")) {
                    name = item.nickname;
                } else {
                    name = item.getUserId();
                }
                this.addMessageLines(this.selectedItem, "PINGSEND", ChatMessage.getString((short) 743, name));
            }
        }

        this.appendMessage(null, null, text, null, messageId);
    }

    private int indexOfEntry(Object item) {
        synchronized (this.entries) {
            int index = -1;
            if (this.entries != null && this.entries.size() > 0) {
                int found = this.entries.indexOf(item);
                if (found == -1 && item instanceof RosterItem) {
                    index = 0;
                    int size = this.entries.size();
                    while (true) {
                        if (index >= size) {
                            index = found;
                            break;
                        }

                        Object entry = this.entries.elementAt(index);
                        if (entry instanceof RosterItem && ((RosterItem) entry).isSame((RosterItem) item)) {
                            break;
                        }

                        index++;
                    }
                } else {
                    index = found;
                }

                // Items are also matched by name, ignoring case.
                if (index == -1 && item instanceof Item) {
                    Item named = (Item) item;
                    int size = this.entries.size();
                    for (int i = 0; i < size; i++) {
                        Object entry = this.entries.elementAt(i);
                        if (entry instanceof Item && ((Item) entry).name.toLowerCase().equals(named.name.toLowerCase())) {
                            return i;
                        }
                    }

                    return index;
                }
            }

            return index;
        }
    }

    public final void purgeFlaggedEntries() {
        if (this.entries != null) {
            synchronized (this.entries) {
                Vector removed = new Vector(this.entries.size());

                for (int i = 0; i < this.entries.size(); ++i) {
                    if (this.entries.elementAt(i) instanceof Item) {
                        Item entry = (Item) this.entries.elementAt(i);
                        if (entry.online) {
                            MainScreen.dropNotification(entry.name);
                        }

                        removed.addElement(this.entries.elementAt(i));
                    }
                }

                if (removed.size() > 0) {
                    for (int i = 0; i < removed.size(); ++i) {
                        int index = this.entries.indexOf(removed.elementAt(i));
                        ((Vector) this.messageLists.elementAt(index)).removeAllElements();
                        this.messageLists.removeElementAt(index);
                        this.entries.removeElementAt(index);
                        if (index < this.selectedIndex) {
                            this.selectedIndex--;
                        }
                    }
                }

                if (this.selectedIndex >= this.entries.size()) {
                    this.selectedIndex = this.entries.isEmpty() ? -1 : 0;
                    this.selectedItem = this.entries.isEmpty() ? null : this.entries.elementAt(0);
                }
            }
        }
    }

    public final void removeSelected() {
        pingedItems.removeElement(this.selectedItem);
        ((Vector) this.messageLists.elementAt(this.selectedIndex)).removeAllElements();
        this.messageLists.removeElementAt(this.selectedIndex);
        this.getCurrentLinkRows().removeAllElements();
        ChatState state = MainScreen.getChatState();
        ChatState.savedRowCount = 0;
        state.hasLinks = false;
        state.navMode = 6;
        ChatState.linkShown = false;
        state.canMoveDown = true;
        state.inLinkMode = true;
        state.canMoveUp = true;
        state.linkIndex = 0;
        synchronized (this.entries) {
            this.entries.removeElementAt(this.selectedIndex);
        }

        if (this.entries.size() > 0) {
            this.senderColors.select(this.selectedIndex);
            this.selectedIndex = 0;
            this.selectedItem = this.entries.elementAt(this.selectedIndex);
            this.updateScrollLimits();
        } else {
            this.selectedIndex = -1;
            this.selectedItem = null;
            this.senderColors.reset();
        }

        this.getContainer().setSelectedIndex(-1);
        MainScreen.redraw();
        MainScreen.updateView();
    }

    public final void removeMessagesByPrefix(Object item, String tag) {
        String prefix = new StringBuffer().append("\u0005").append(tag).append("\u0006").toString();
        int index = this.indexOfEntry(item);
        if (index != -1) {
            Vector messages = (Vector) this.messageLists.elementAt(index);
            boolean removed = false;

            for (int i = messages.size() - 1; i >= 0; --i) {
                String text = ((ChatMessage) messages.elementAt(i)).text;
                if (text != null && text.startsWith(prefix)) {
                    removed = true;
                    messages.removeElementAt(i);
                }
            }

            if (removed) {
                this.updateScrollLimits();
                this.getContainer().setSelectedIndex(-1);
                MainScreen.redraw();
                MainScreen.updateView();
            }
        }
    }

    // Collects the text of the newest messages, back to the last marked line.
    public final String getMessageText(Object item) {
        StringBuffer result = new StringBuffer(5000);
        int index = this.indexOfEntry(item);

        try {
            Vector messages = (Vector) this.messageLists.elementAt(index);
            int i = messages.size() - 1;

            while (i >= 0) {
                StringBuffer line = new StringBuffer(200);
                ChatMessage message = (ChatMessage) messages.elementAt(i);
                if (!isMarkedLine(message.text)) {
                    if (message.text == null && message.parts != null) {
                        for (int k = 0; k < message.parts.size(); ++k) {
                            line.append(message.getPartText(k));
                        }
                    } else {
                        line.append(message.text.trim());
                    }
                } else if (result.toString().compareTo("") != 0) {
                    break;
                }

                --i;
                result.insert(0, line.toString());
            }
        } catch (Exception e) {
        }

        return result.toString();
    }

    // Returns the spans of text that look like links, or null if there are none.
    public static final Vector findLinks(String text) {
        if (text.length() >= 7) {
            String lower = text.toLowerCase();
            int length = lower.length();
            Vector links = null;

            for (int k = 0; k < linkPrefixes.length; ++k) {
                int from = 0;
                int prefixLength = linkPrefixes[k].length();

                while (true) {
                    int start = lower.indexOf(linkPrefixes[k], from);
                    if (start == -1) {
                        break;
                    }

                    int bodyStart = start + prefixLength;
                    int next = bodyStart;

                    scan:
                    while (true) {
                        from = next;
                        if (from >= length) {
                            break;
                        }

                        next = from + 1;
                        char c = lower.charAt(from);

                        for (int d = 0; d < delimiters.length; ++d) {
                            if (c == delimiters[d]) {
                                from = next - 1;
                                break scan;
                            }
                        }
                    }

                    if (from != -1 && from - bodyStart >= 3) {
                        int dot = lower.indexOf(46, bodyStart);
                        if (dot > bodyStart && dot < from - 1) {
                            switch (k) {
                                case 1:
                                    if (from - bodyStart >= wwwBuffer.length) {
                                        wwwBuffer[0] = '\0';
                                        wwwBuffer[1] = '\0';
                                        wwwBuffer[2] = '\0';
                                        wwwBuffer[3] = '\0';
                                        lower.getChars(bodyStart, bodyStart + wwwBuffer.length, wwwBuffer, 0);
                                        if (wwwBuffer[0] == 'w' && wwwBuffer[1] == 'w' && wwwBuffer[2] == 'w' && wwwBuffer[3] == '.') {
                                            continue;
                                        }
                                    }
                                    break;
                                case 2:
                                    if (start - httpBuffer.length >= 0) {
                                        httpBuffer[0] = '\0';
                                        httpBuffer[1] = '\0';
                                        httpBuffer[2] = '\0';
                                        httpBuffer[3] = '\0';
                                        httpBuffer[4] = '\0';
                                        httpBuffer[5] = '\0';
                                        httpBuffer[6] = '\0';
                                        lower.getChars(start - httpBuffer.length, start, httpBuffer, 0);
                                        if (httpBuffer[0] == 'h' && httpBuffer[1] == 't' && httpBuffer[2] == 't' && httpBuffer[3] == 'p' && httpBuffer[4] == ':'
                                                && httpBuffer[5] == '/' && httpBuffer[6] == '/') {
                                            continue;
                                        }

                                        boolean delimited = false;

                                        for (int d = 0; d < delimiters.length; ++d) {
                                            if (httpBuffer[6] == delimiters[d]) {
                                                delimited = true;
                                                break;
                                            }
                                        }

                                        if (!delimited) {
                                            continue;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }

                            if (links == null) {
                                links = new Vector(10);
                            }

                            links.addElement(new LinkSpan(start, from, (byte) 0));
                        }
                    }
                }
            }

            return links;
        }
        return null;
    }

    // Tells whether the row at the index is partly (or, with fullyVisible, wholly) inside the visible area.
    public final boolean checkScrollBounds(int index, boolean fullyVisible) {
        int size = this.getCurrentLinkRows().size();
        MainScreen.ensureLayout();
        if (index < size && index >= ChatState.droppedRows + 1 && size > 0) {
            MessageRow row = this.getRow(index);
            int extra;
            if (row.lineCount <= 1) {
                extra = row.height;
            } else {
                extra = 20 * row.lineCount - 20;
            }

            int rowHeight;
            if (row.lineCount > 1) {
                rowHeight = extra + row.height;
            } else {
                rowHeight = row.height;
            }

            int rowTop = row.y - Math.abs(this.scrollPos);
            if (!fullyVisible) {
                if (rowTop + rowHeight <= this.top + this.lineHeight + 3) {
                    return false;
                }

                int bottom = this.top + this.viewHeight;
                int adHeight;
                if (AdsController.barShown && AdsController.getPrimaryAd() != null && !AdsController.getPrimaryAd().text.equals("-ad unavailable-")) {
                    adHeight = AdsController.barHeight;
                } else {
                    adHeight = 0;
                }

                if (rowTop >= bottom - adHeight) {
                    return false;
                }
            } else {
                if (rowTop <= this.top + this.lineHeight + 3) {
                    return false;
                }

                int rowBottom = rowTop + rowHeight;
                int bottom = this.top + this.viewHeight;
                int adHeight;
                if (AdsController.barShown && AdsController.getPrimaryAd() != null && !AdsController.getPrimaryAd().text.equals("-ad unavailable-")) {
                    adHeight = AdsController.barHeight;
                } else {
                    adHeight = 0;
                }

                if (rowBottom >= bottom - adHeight) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    public final boolean handleKey(int keyCode, int action) {
        if (action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 && Graphics2.keyLayout == 0 || action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6 && Graphics2.keyLayout == 1) {
            if (this.entries.size() > 1 && this.selectedIndex > 0) {
                this.selectedIndex--;
                this.selectedItem = this.entries.elementAt(this.selectedIndex);
                ChatState.setFirstIndex(ChatState.droppedRows);
                this.removeMessagesByPrefix(this.selectedItem, "OTHER");
                this.updateScrollLimits();
                return true;
            }
        } else if (action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 && Graphics2.keyLayout == 1 || action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6 && Graphics2.keyLayout == 0) {
            if (this.entries.size() > 1 && this.selectedIndex < this.entries.size() - 1) {
                ++this.selectedIndex;
                this.selectedItem = this.entries.elementAt(this.selectedIndex);
                ChatState.setFirstIndex(ChatState.droppedRows);
                this.removeMessagesByPrefix(this.selectedItem, "OTHER");
                this.updateScrollLimits();
                return true;
            }
        } else {
            if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
                ChatState state = (ChatState) this.screen;
                if (ChatState.isLinkShown() && (state.inLinkMode || state.canMoveUp && state.hasLinks)) {
                    AdsController.active = false;
                    MainScreen.redraw();
                    MainScreen.updateView();
                    return true;
                }

                if (AdsController.barShown && AdsController.getPrimaryAd() != null && !AdsController.getPrimaryAd().text.equals("-ad unavailable-")) {
                    int overflow = this.contentHeight + this.scrollPos - (this.viewHeight - this.lineHeight - 3);
                    if (!AdsController.active && overflow <= 0 && ((ChatState) this.screen).getAnchor() < 0) {
                        AdsController.active = true;
                        return true;
                    }

                    if (AdsController.active && overflow <= 0) {
                        AdsController.active = false;
                    }

                    this.scrollUp();
                    return true;
                }

                this.scrollUp();
                return true;
            }

            if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
                ChatState state = (ChatState) this.screen;
                if (ChatState.isLinkShown() && (state.inLinkMode || state.canMoveDown && state.hasLinks)) {
                    AdsController.active = false;
                    MainScreen.redraw();
                    MainScreen.updateView();
                    return true;
                }

                if (AdsController.barShown && AdsController.getPrimaryAd() != null && !AdsController.getPrimaryAd().text.equals("-ad unavailable-")) {
                    int overflow = this.contentHeight + this.scrollPos - (this.viewHeight - this.lineHeight - 3);
                    if (overflow <= 0 && !AdsController.active && ((ChatState) this.screen).getAnchor() >= this.getCurrentLinkRows().size()) {
                        AdsController.active = true;
                        return true;
                    }

                    if (overflow <= 0 && AdsController.active) {
                        AdsController.active = false;
                    }

                    this.scrollDown();
                    return true;
                }

                this.scrollDown();
                return true;
            }
        }

        return false;
    }

    public final void paintEntries(Graphics2 g) {
        int normalHeight = this.normalFont.getHeight();
        int lineFontHeight = this.lineFont.getHeight();
        int secondaryColor = 3368601;
        int screenWidth = DisplayScreen.getScreenWidth();
        int screenHeight = DisplayScreen.getScreenHeight();
        int bottomOffset = this.screen.getFooterHeight();
        int areaTop = this.top + this.lineHeight;
        int primaryColor = 6724044;
        int areaBottom = this.top + this.viewHeight;
        int lastLinkRow = -1;
        if (this.entries.size() > 0) {
            renderer.paint(g, this.entries, this.selectedIndex, this.itemWidth, this.top, 0);
            g.clip(0, this.screen.getTop() + this.lineHeight + 2, screenWidth, screenHeight - bottomOffset - AdsController.barHeight);
            int y = this.top + (this.lineHeight + 3) + this.scrollPos;
            if (UiHelper.needsRefresh && this.messageLists != null) {
                int listCount = this.messageLists.size();
                for (int i = 0; i < listCount; ++i) {
                    Vector list = (Vector) this.messageLists.elementAt(i);

                    for (int j = 0; j < list.size(); ++j) {
                        ChatMessage message = (ChatMessage) list.elementAt(j);
                        if (message.pending && message.text != null) {
                            int start = message.text.indexOf("\u0002");
                            int end = message.text.indexOf("\u0003", start);
                            if (end != -1 && start != -1) {
                                message.text = new StringBuffer().append(message.text.substring(0, start + 1)).append(ChatMessage.getString((short) 555)).append(message.text.substring(end, message.text.length())).toString();
                                list.setElementAt(message, j);
                            }
                        }
                    }

                    this.messageLists.setElementAt(list, i);
                }

                UiHelper.needsRefresh = false;
            }

            Vector messages = (Vector) this.messageLists.elementAt(this.selectedIndex);
            boolean enabled;
            if (this.selectedItem instanceof RosterItem) {
                RosterItem item = (RosterItem) this.selectedItem;
                item.setUnread(false);
                if (item.getStatus() == 5 && !item.isAvailable()) {
                    enabled = false;
                } else {
                    enabled = true;
                }
                primaryColor = this.senderColors.colorFor(this.selectedIndex, ((RosterItem) this.selectedItem).getName(), true);
                secondaryColor = this.senderColors.colorFor(this.selectedIndex, ((RosterItem) this.selectedItem).getName(), false);
            } else {
                if (this.selectedItem instanceof Item) {
                    ((Item) this.selectedItem).selected = false;
                }

                if (this.selectedItem instanceof Node) {
                    ((Node) this.selectedItem).loaded = false;
                }

                enabled = true;
            }

            int rightInset = 0;
            if (bottomOffset > 0) {
                rightInset = 1;
            }

            int rowHeight = this.computeLineHeight(true);
            if (AdsController.currentAd != null) {
                messages.removeElement(AdsController.currentAd);
                messages.insertElementAt(AdsController.currentAd, messages.size());
            }

            int boxRow = -1;
            int count = messages.size();

            for (int i = 0; i < count; ++i) {
                Image icon = null;
                ChatMessage message = (ChatMessage) messages.elementAt(i);
                String text = message.text;
                if (text != null && text.startsWith("\u0007")) {
                    AdsController.currentAd = message;
                }

                int height;
                if (!isMarkedLine(text)) {
                    height = rowHeight;
                } else {
                    height = this.separatorHeight;
                }

                if (text != null && text.startsWith("\u0007") || y + height > this.top + this.lineHeight + 3 && y < this.top + this.viewHeight) {
                    if (text != null && text.startsWith("\u0001")) {
                        int separator = text.indexOf("\u0003", 1);
                        String sender = text.substring(6, separator);
                        String time = text.substring(separator + 7, separator + 7 + 5);
                        if (!sender.equals(ChatMessage.getString((short) 555))) {
                            g.setColor(6724044);
                            if (!(this.selectedItem instanceof RosterItem)) {
                                primaryColor = this.senderColors.colorFor(this.selectedIndex, sender, true);
                                secondaryColor = this.senderColors.colorFor(this.selectedIndex, sender, false);
                            }

                            UiHelper.paintHighlight(g, 0, y, this.width - rightInset, lineFontHeight, primaryColor, secondaryColor, true);
                        } else {
                            UiHelper.paintHighlight(g, 0, y, this.width - rightInset, lineFontHeight, 16672000, 13448192, true);
                        }

                        if (enabled) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(7829367);
                        }

                        g.setFont(this.lineFont);
                        int timeX = this.width - 3 - rightInset - MasterGlyphRender.stringWidth(this.lineFont, time);
                        g.drawString(TextWrap.fitText(this.lineFont, timeX - 3, sender), 2, y + this.lineAscent, Graphics.BASELINE | Graphics.LEFT);
                        g.setFont(this.normalFont);
                        g.drawString(time, this.width - 3 - rightInset, y + this.normalAscent, Graphics.BASELINE | Graphics.RIGHT);
                        Vector parts = message.parts;
                        if (parts != null) {
                            int centerY = y + (lineFontHeight >> 1);
                            ContentScreen part = (ContentScreen) parts.elementAt(0);
                            if (part.previousChar != 1000) {
                                icon = ChatMessage.loadIcon(part);
                            }

                            if (icon != null) {
                                if (part.charCount == 4) {
                                    int iconY = centerY - (icon.getHeight() >> 1);
                                    g.drawImage(icon, timeX - 6 - icon.getWidth(), iconY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    } else if (text != null && (text.startsWith("\u0005") || text.startsWith("\u0005") || text.startsWith("\u0005") || text.startsWith("\u0005") || text.startsWith("\u0005") || text.startsWith("\u0005"))) {
                        g.setColor(16765552);
                        g.fillRect(0, y, this.width - rightInset, normalHeight);
                        String notice = text.substring(text.indexOf("\u0006", 1) + 1);
                        if (enabled) {
                            g.setColor(0);
                        } else {
                            g.setColor(7829367);
                        }

                        g.setFont(this.normalFont);
                        g.drawString(notice, 2, y + this.lineAscent, Graphics.BASELINE | Graphics.LEFT);
                    } else if (text != null && text.startsWith("\u0007")) {
                        y = AdsController.paintBar(g, text.substring(text.indexOf("\u0006", 1) + 1), y, this.screen, this.normalFont, this.lineAscent, height);
                    } else {
                        if (enabled) {
                            g.setColor(0);
                        } else {
                            g.setColor(7829367);
                        }

                        g.setFont(this.normalFont);
                        Vector parts = message.parts;
                        if (parts != null) {
                            int x = 2;
                            int partCount = parts.size();

                            for (int k = 0; k < partCount; ++k) {
                                ContentScreen part = (ContentScreen) parts.elementAt(k);
                                if (part.charCount == 2 && part.contentType != null) {
                                    Image partIcon = ChatMessage.loadIcon(part);
                                    if (partIcon != null) {
                                        g.drawImage(partIcon, x, y + (rowHeight - partIcon.getHeight()) / 2 - 1, Graphics.TOP | Graphics.LEFT);
                                        x += partIcon.getWidth();
                                    } else {
                                        x += ChatMessage.getDefaultIconWidth();
                                    }
                                } else {
                                    Font font = this.normalFont;
                                    if (!enabled) {
                                        g.setColor(7829367);
                                    } else {
                                        g.setColor(0);
                                    }

                                    boolean isLink = false;
                                    if (part.charCount == 3 && part.contentType != null) {
                                        g.setColor(255);
                                        font = this.getBoldFont();
                                        isLink = true;
                                    }

                                    g.setFont(font);
                                    String partText = part.contentType;
                                    int textY;
                                    if (this.centerVertically) {
                                        textY = y + (rowHeight - font.getHeight()) / 2;
                                    } else {
                                        textY = y;
                                    }

                                    try {
                                        // Records the hit boxes of visible links and highlights the active one.
                                        if (isLink && textY > areaTop - font.getHeight() && textY < areaBottom) {
                                            int textWidth = MasterGlyphRender.stringWidth(font, partText);
                                            MessageRow row = this.getRow(part.currentChar);
                                            if (boxRow != part.currentChar) {
                                                if (row.hitBoxes == null) {
                                                    row.hitBoxes = new Vector();
                                                } else {
                                                    row.hitBoxes.removeAllElements();
                                                }

                                                boxRow = part.currentChar;
                                            }

                                            int boxY = textY + Math.abs(this.scrollPos);
                                            int boxHeight = font.getHeight();
                                            if (row.hitBoxes == null) {
                                                row.hitBoxes = new Vector();
                                            }

                                            row.hitBoxes.addElement(new int[]{x, boxY, textWidth, boxHeight});
                                            if (part.currentChar != lastLinkRow) {
                                                if (row.x == 0 && row.y == 0) {
                                                    row.setBounds(x, textY + Math.abs(this.scrollPos), textWidth, font.getHeight());
                                                }

                                                lastLinkRow = part.currentChar;
                                            }

                                            if (part.currentChar == ((ChatState) this.screen).getActiveIndex()) {
                                                g.fillRect(x, textY, MasterGlyphRender.stringWidth(font, partText), font.getHeight());
                                                g.setColor(16777215);
                                            }
                                        }
                                    } catch (Exception e) {
                                    }

                                    g.drawString(partText, x, textY, Graphics.TOP | Graphics.LEFT);
                                    x += MasterGlyphRender.stringWidth(font, partText);
                                    g.setFont(this.normalFont);
                                }
                            }
                        } else {
                            int textY;
                            if (this.centerVertically) {
                                textY = y + (rowHeight - normalHeight) / 2;
                            } else {
                                textY = y;
                            }

                            g.drawString(text, 2, textY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                y += height;
            }
        }

        g.clip(0, 0, screenWidth, screenHeight);
    }

    // Joins runs of consecutive plain lines and wraps them again to the current width.
    public final void wrapLongMessages() {
        for (int i = 0; i < this.messageLists.size(); ++i) {
            int start = -1;
            StringBuffer textBuffer = null;
            Vector pendingParts = null;
            Vector messages = (Vector) this.messageLists.elementAt(i);

            for (int j = 0; j <= messages.size(); ++j) {
                ChatMessage message = null;
                if (j < messages.size()) {
                    message = (ChatMessage) messages.elementAt(j);
                }

                // a run holds plain lines or part lines, not both: a line of the other kind ends it
                if (j < messages.size() && (message.text == null || message.text.indexOf("\u0001") == -1
                        && message.text.indexOf("\u0005") == -1 && message.text.indexOf("\u0007") == -1
                        && message.text.indexOf("\u0006") == -1)
                        && (message.text == null ? textBuffer == null || textBuffer.length() == 0
                                : pendingParts == null || pendingParts.isEmpty())) {
                    if (start == -1) {
                        start = j;
                    }

                    if (message.text == null) {
                        if (pendingParts == null) {
                            pendingParts = new Vector();
                        }

                        Vector parts = message.parts;

                        for (int k = 0; k < parts.size(); ++k) {
                            ContentScreen part = (ContentScreen) parts.elementAt(k);
                            if (pendingParts.size() != 0 && (part.charCount != 2 || part.previousChar == -1)) {
                                if (pendingParts.size() != 0 && (part.charCount != 2 || part.previousChar == -1) && part.charCount != 3) {
                                    ContentScreen last = (ContentScreen) pendingParts.lastElement();
                                    switch (last.charCount) {
                                        case 1: {
                                            StringBuffer merged = new StringBuffer(last.contentType);
                                            if (part.contentType != null) {
                                                merged.append(" ");
                                                merged.append(part.contentType);
                                            }

                                            last.contentType = merged.toString();
                                            break;
                                        }
                                        case 2:
                                            pendingParts.addElement(part);
                                            break;
                                        case 3:
                                            pendingParts.addElement(part);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    pendingParts.addElement(part);
                                }
                            } else {
                                pendingParts.addElement(part);
                            }
                        }
                    } else {
                        if (textBuffer == null) {
                            textBuffer = new StringBuffer();
                        }

                        if (textBuffer.length() > 0) {
                            textBuffer.append(" ");
                        }

                        textBuffer.append(message.text);
                    }
                } else {
                    if (textBuffer != null && textBuffer.length() > 0 || pendingParts != null && pendingParts.size() > 0) {
                        ChatMessage[] lines;
                        if (pendingParts != null && pendingParts.size() > 0) {
                            lines = new ChatMessage(pendingParts).wrap(this.normalFont, this.getBoldFont(), this.wrapWidth);
                        } else {
                            String[] wrapped = TextWrap.wrapText(textBuffer.toString(), this.normalFont, this.wrapWidth, this.wrapWidth, true);
                            lines = new ChatMessage[wrapped.length];

                            for (int k = 0; k < wrapped.length; ++k) {
                                lines[k] = new ChatMessage(wrapped[k], false, false);
                            }
                        }

                        if (lines.length > 1) {
                            int removed = start;
                            while (removed < j) {
                                removed++;
                                messages.removeElementAt(start);
                            }

                            for (int k = lines.length - 1; k >= 0; --k) {
                                messages.insertElementAt(lines[k], start);
                            }
                        }

                        textBuffer = null;
                        pendingParts = null;
                        j = start + (lines.length - 1);
                        start = -1;
                    }

                    System.gc();
                }
            }
        }
    }

    private void appendMessage(Object item, String sender, String text, String extra, String messageId) {
        String from = null;
        if (item != null) {
            this.addEntry(item);
            from = sender;
        }

        if (text.length() > 0) {
            StringBuffer header = new StringBuffer(100);
            header.append("\u0001\u0001\u0001\u0001\u0001\u0002");
            String name;
            if (from == null) {
                name = ChatMessage.getString((short) 555);
            } else {
                name = from;
            }

            header.append(name);
            header.append("\u0003\u0003\u0003\u0003");
            header.append("\u0003\u0003\u0003");
            header.append(TextWrap.formatTime(System.currentTimeMillis()));
            header.append("\u0004");
            int index;
            if (item == null) {
                index = this.selectedIndex;
            } else {
                index = this.indexOfEntry(item);
            }

            boolean outgoing = item == null;
            if (index != -1) {
                Vector messages = (Vector) this.messageLists.elementAt(index);
                if (messages.size() + 1 > 50) {
                    messages.removeElementAt(0);
                }

                ChatMessage headerMessage = new ChatMessage(header.toString(), outgoing);
                messages.addElement(headerMessage);
                MainScreen.redraw();
                Object current = ChatState.getCurrentItem();
                if (current instanceof RosterItem && outgoing) {
                    RosterItem rosterItem = (RosterItem) current;
                    ContactRef contact = rosterItem.getContact();
                    if (contact.isActive() && !contact.isPaused()) {
                        int flag;
                        if (from == null) {
                            flag = 1;
                        } else {
                            flag = 0;
                        }

                        headerMessage.addPart(new ContentScreen(4, null, ChatMessage.getFlag(flag), 0));
                        if (from == null && messageId != null && !rosterItem.isMuted()) {
                            Dispatcher.getInstance().dispatch(messageId, headerMessage, this);
                        }
                    }
                }

                ChatMessage parsed = ChatMessage.fromText(text, index);
                ChatMessage[] lines;
                if (parsed.type != 2) {
                    String[] wrapped = TextWrap.wrapText(parsed.text, this.normalFont, this.wrapWidth, this.wrapWidth, true);
                    lines = new ChatMessage[wrapped.length];

                    for (int k = 0; k < wrapped.length; ++k) {
                        lines[k] = new ChatMessage(wrapped[k], false, false);
                    }
                } else {
                    lines = parsed.wrap(this.normalFont, this.getBoldFont(), this.wrapWidth);
                }

                for (int k = 0; k < lines.length; ++k) {
                    ChatMessage line = lines[k];

                    for (int p = 0; line.parts != null && p < line.parts.size(); ++p) {
                        ContentScreen part = (ContentScreen) line.parts.elementAt(p);
                        if (part.charCount == 3) {
                            this.getRow(part.currentChar).lineCount++;
                        }
                    }
                }

                while (messages.size() + lines.length > 50 && messages.size() > 1) {
                    messages.removeElementAt(0);
                }

                int first = 0;
                if (lines.length > 49) {
                    first = lines.length - 49;
                }

                for (; first < lines.length; ++first) {
                    messages.addElement(lines[first]);
                }

                if (item != null && this.indexOfEntry(item) != this.selectedIndex && !(item instanceof Item)) {
                    this.addMessageLines(this.selectedItem, "OTHER", ChatMessage.getString((short) 163, from));
                }

                this.updateScrollLimits();
                MainScreen.redraw();
                MainScreen.updateView();
            }
        }
    }

    public final int addMessageLines(Object item, String tag, String text) {
        int index = this.indexOfEntry(item);
        if (index >= 0) {
            Vector messages = (Vector) this.messageLists.elementAt(index);
            String[] lines = new String[0];
            if (!tag.equals("CHATADS")) {
                int removedHeight = 0;
                lines = TextWrap.wrapText(text, this.lineFont, this.width - 4, this.width - 4, true);

                while (messages.size() + lines.length > 50) {
                    ChatMessage oldest = (ChatMessage) messages.elementAt(0);
                    if (isMarkedLine(oldest.text)) {
                        removedHeight += this.computeLineHeight(false);
                    } else {
                        removedHeight += this.computeLineHeight(true);
                    }

                    int lastRow = -2;
                    if (oldest.parts != null) {
                        for (int k = 0; k < oldest.parts.size(); ++k) {
                            ContentScreen part = (ContentScreen) oldest.parts.elementAt(k);
                            if (part.charCount == 3 && part.currentChar != lastRow) {
                                lastRow = part.currentChar;
                                MessageRow row = this.getRow(part.currentChar);
                                if (!row.counted) {
                                    row.counted = true;
                                    ++ChatState.droppedRows;
                                }
                            }
                        }
                    }

                    messages.removeElementAt(0);
                }

                int r = 0;
                while (r < this.getCurrentLinkRows().size()) {
                    MessageRow row = this.getRow(r);
                    r++;
                    row.setBounds(row.x, row.y - removedHeight, row.width, row.height);
                }

                ChatState.savedRowCount = this.getCurrentLinkRows().size();
                ChatState.linkChosen = false;
                ChatState.linkShown = false;

                for (int k = 0; k < lines.length; ++k) {
                    messages.addElement(new ChatMessage(new StringBuffer().append("\u0005").append(tag).append("\u0006").append(lines[k]).toString(), false, false));
                }
            }

            if (tag.equals("CHATADS")) {
                messages.removeElement(AdsController.currentAd);
                if (AdsController.currentAd != null) {
                    AdsController.currentAd.type = 1;
                    AdsController.currentAd.text = new StringBuffer().append("\u0007").append(tag).append("\u0006").append(text).toString();
                } else {
                    AdsController.currentAd = new ChatMessage(new StringBuffer().append("\u0007").append(tag).append("\u0006").append(text).toString(), false, false);
                    this.updateScrollLimits();
                }

                messages.addElement(AdsController.currentAd);
            } else {
                this.updateScrollLimits();
            }

            MainScreen.redraw();
            MainScreen.updateView();
            return lines.length;
        } else {
            return 0;
        }
    }
}
