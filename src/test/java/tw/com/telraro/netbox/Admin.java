package tw.com.telraro.netbox;

import static org.junit.Assert.assertTrue;

/** A phone set up as the administrator of one stand-in lock, the start of the setup jobs. */
class Admin {
    final Phone phone = Phone.ready();
    final E1kLock lock = new E1kLock("FRONT", "C0:FF:EE:00:00:01", -60).config(false, 0, 5, 0xE, 0)
            .deviceName("FRONT").firmware(1, 3);

    /** Connects as admin from the setting button and waits for the setup list. */
    Admin connect() {
        phone.startNear(lock);
        phone.click(R.id.imageButton_setting);
        phone.pick(0);
        assertTrue(phone.until(() -> phone.shown(R.id.listView_Setup) && !"".equals(Phone.field(phone.main, "mDevice_FW_Version")), 10000));
        return this;
    }

    /** Gives the lock users over two ranges: ADMIN. and Ann in range 0, Bob and Cat in range 2. */
    Admin withUsers() {
        lock.usersPage(0, Users.page(0, Users.record("ADMIN.", "12345", "Supervisor"), Users.record("Ann", "2468", "Annie")));
        lock.usersPage(2, Users.page(2, Users.record("Bob", "1111", "Bobby"), new byte[54], Users.record("Cat", "3333", "Kitty")));
        return this;
    }

    /** Opens the users page from the setup list and waits for all 25 ranges. */
    void openUsers() {
        phone.tapRow(R.id.listView_Setup, 1);
        assertTrue(phone.until(() -> (Boolean) Phone.field(phone.main, "mNkiUser_ArrayList_isCompleted"), 30000));
        phone.run(300);
    }

    /** The text of a view in row i of a list. */
    String cell(int listId, int i, int viewId) {
        android.widget.ListView rows = phone.view(listId);
        return ((android.widget.TextView) rows.getAdapter().getView(i, null, rows).findViewById(viewId)).getText().toString();
    }

    /** The text of setup row i. */
    String row(int i) {
        android.widget.ListView rows = phone.view(R.id.listView_Setup);
        return ((android.widget.TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.item_Line)).getText().toString();
    }

    /** Runs until the queue is empty and no command is in flight. */
    void settle() {
        assertTrue(phone.until(() -> ((java.util.Queue<?>) Phone.field(phone.main, "nki_queue")).isEmpty()
                && !(Boolean) Phone.field(phone.main, "isNkiMessageProcessing"), 60000));
        phone.run(200);
    }
}
