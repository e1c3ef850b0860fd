package tw.com.telraro.netbox;

/**
 * One row of the users list: the add row (icon and text), the header row (three column titles) or
 * a user (icon, id, password, nick and whether it may be deleted).
 */
public class UsersItem {
    private int icon = -1;
    private String name = "";
    private String password = "";
    private String nick = "";
    private boolean show_delete = false;

    public UsersItem(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }

    public UsersItem(String name, String password, String nick) {
        this.name = name;
        this.password = password;
        this.nick = nick;
    }

    public UsersItem(int icon, String name, String password, String nick, boolean show_delete) {
        this(name, password, nick);
        this.icon = icon;
        this.show_delete = show_delete;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getNick() {
        return nick;
    }
}
