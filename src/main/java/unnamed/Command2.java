/*
 * Holds one parsed command: an optional namespace and name, plus argument strings and matching
 * offsets. toString joins the full name and each argument with single spaces, so namespace "a",
 * name "b" and arguments {"x"} give "a b x".
 */
package unnamed;

public final class Command2 {

    public String namespace;
    public String name;
    public String[] arguments;
    public int[] offsets;
    public int retries;

    public Command2(String namespace, String name, String[] arguments, int[] offsets) {
        this.namespace = namespace;
        this.name = name;
        this.arguments = arguments;
        this.offsets = offsets;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getFullName());
        if (arguments != null && arguments.length > 0) {
            for (int i = 0; i < arguments.length; i++) {
                sb.append(" ");
                sb.append(arguments[i]);
            }
        }
        return sb.toString();
    }

    /**
     * A null or empty part drops out together with its space. When both parts are null or empty,
     * the namespace itself is returned, which may be null.
     */
    public final String getFullName() {
        if (name == null || name.length() == 0) {
            return namespace;
        }
        if (namespace == null || namespace.length() == 0) {
            return name;
        }
        return namespace + " " + name;
    }
}
