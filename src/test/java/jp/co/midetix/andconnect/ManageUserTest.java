/*
 * Checks that Manage_user lists only the members of the logged-in account's group. One member is
 * added to that account's group and one to another account's group. The list must then show two
 * rows, with the account holder first and the added member second.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.midetix.andconnect.entities.DataBase;

/** Manage users lists the members of the logged-in account's group. */
@RunWith(RobolectricTestRunner.class)
public class ManageUserTest {

    @Test
    public void listsTheGroupsMembers() throws Exception {
        Ui.createAccount("Mona", "mona@example.com", "Secret12");
        Activity dashboard = Ui.logIn("mona@example.com", "Secret12");
        // GroupEntry's first argument is the owning account's e-mail, so this member joins the
        // logged-in account's group.
        new DataBase(dashboard, "Allaccount.db").GroupEntry("mona@example.com", "Nils", "Nash", "nils@example.com",
                "Secret12", 180, "cm", "MALE", 0L, "UTC");
        // This member belongs to a different account and must not be listed.
        new DataBase(dashboard, "Allaccount.db").GroupEntry("other@example.com", "Olga", "Orr", "olga@example.com",
                "Secret12", 160, "cm", "FEMALE", 0L, "UTC");

        Activity manage = AppStart.start(new Intent(dashboard, Manage_user.class));
        ListView list = (ListView) manage.findViewById(R.id.list_users);
        // Two rows means the owner plus the one added member, with the other account's member left
        // out.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Mona"));
        assertTrue(list.getAdapter().getItem(1).toString().contains("nils@example.com"));
    }
}
