package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The command of a form's fields. With a group it acts on the group's options (select popup,
 * multiple choice).
 */
public class FormCommand extends Command {

    public String url;
    public ContentScreen form;
    public String group;
    public int visibleRows;
    public boolean multiple;

    public FormCommand(String label, int type, int priority, String url, ContentScreen form) {
        super(label, type, priority);
        this.url = url;
        this.form = form;
    }

    public boolean isGroupCommand() {
        return this.group != null;
    }

    public String getGroup() {
        return this.group;
    }

    public int getVisibleRows() {
        return this.visibleRows;
    }

    public boolean isMultiple() {
        return this.multiple;
    }
}
