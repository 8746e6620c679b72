/*
 * Runs the contact form and FAQ screens under Robolectric against the shared test server, reaching
 * each one as a user would: through the splash, the main screen and a drawer row. The contact
 * cases check the dial and mail intents, the error each field shows, a send that ends in a success
 * dialog closing the screen, and a failed send showing its error dialog. The FAQ cases walk from
 * the section list to an answer and back, and check that answer HTML keeps its font links out of
 * the style block. Dialogs are found by scanning the fragment manager for an NMDialog whose
 * arguments hold a given string resource.
 */
package fr.torrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.torrolix.beans.App;
import fr.torrolix.beans.faq.Question;
import fr.torrolix.contact.ContactUsActivity;
import fr.torrolix.faq.FaqActivity;
import fr.torrolix.faq.FaqDetailFragment;
import fr.torrolix.uiElements.NMEditText;
import fr.torrolix.uiElements.dialogs.NMDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactFaqTest {

    @BeforeClass
    public static void server() throws Exception {
        // Starts the shared test server once for the class, before any case runs.
        TestServer.start();
    }

    /** Launches the app from the splash, taps the drawer row with this label and opens the screen it starts. */
    private static <T extends Activity> T fromDrawer(Class<T> screen, int label) throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts the main screen from background work, so the test polls until a
        // started activity is queued.
        TestServer.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // Builds the main screen from the intent the splash queued, so its extras reach it as on a
        // device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        RecyclerView rv = main.getSrv().rv;
        RecyclerView.Adapter a = rv.getAdapter();
        // Creates and binds a holder for every adapter row rather than reading laid-out children,
        // so a row below the visible area is still found.
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            TextView tv = h.itemView.findViewById(R.id.tv_menu_item);
            // A row is clicked only when its label equals the requested string. Only the next
            // queued intent is read afterwards.
            if (tv != null && tv.getText().toString().equals(main.getString(label))) tv.performClick();
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        // Checks that the row started the expected screen before building it from the same intent.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * Returns the first NMDialog fragment whose int argument under key equals res, or null if none
     * is showing. Bundle.getInt gives 0 for a missing key, so a dialog without that argument never
     * matches a real resource id.
     */
    private static NMDialog dialog(AppCompatActivity a, String key, int res) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof NMDialog && f.getArguments().getInt(key) == res) return (NMDialog) f;
        }
        return null;
    }

    private static String error(NMEditText et) {
        // The error line is a TextView inside NMEditText, so the message text is read directly
        // rather than through an EditText error.
        return ((TextView) et.findViewById(R.id.tv_nmet_error)).getText().toString();
    }

    private static void fill(ContactUsActivity c) {
        c.findViewById(R.id.tvServices).performClick();
        // Idling runs the fragment transaction, so the services sheet exists when it is looked up
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) c.getSupportFragmentManager().findFragmentByTag("fr.torrolix.contact.ContactServicesSheet");
        ((AlertDialog) sheet.getDialog()).getListView().performItemClick(null, 0, 0);
        c.getEtLastName().setText("Martin");
        c.getEtFirstName().setText("Lucie");
        c.getEtEmail().setText("lucie.martin@example.com");
        c.getEtTel().setText("0612345678");
        c.getEtMessage().setText("Bonjour, une question sur mon abonnement.");
    }

    @Test
    public void contactFormChecksSendsAndCloses() throws Exception {
        ContactUsActivity contact = fromDrawer(ContactUsActivity.class, R.string.menu_contact_us);
        contact.getTvTel().performClick();
        // The phone row starts a dial intent, and the mail row starts one whose data is a bare
        // mailto: with no address.
        assertEquals(Intent.ACTION_DIAL, shadowOf(contact).getNextStartedActivity().getAction());
        contact.getTvEmail().performClick();
        assertEquals("mailto:", shadowOf(contact).getNextStartedActivity().getDataString());

        // A two-letter name, a short number, an empty email and message and no chosen service are
        // each rejected on submit.
        contact.getEtLastName().setText("Al");
        contact.getEtTel().setText("01234");
        contact.getTvSubmit().performClick();
        // Idling lets the posted error texts and the dialog appear before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(contact.getString(R.string.create_account_names_error), error(contact.getEtLastName()));
        assertEquals(contact.getString(R.string.user_login_email_error), error(contact.getEtEmail()));
        assertEquals(contact.getString(R.string.contact_us_tel_error), error(contact.getEtTel()));
        assertEquals(contact.getString(R.string.contact_us_message_error), contact.getTvMessageError().getText().toString());
        // A missing service is reported as a dialog, not as a field message.
        assertNotNull(dialog(contact, NMDialog.TEXT_KEY, R.string.contact_us_service_error));

        fill(contact);
        assertEquals(App.config.contactServices.get(0).getTitle(), contact.getTvServices().getText().toString());
        contact.getTvSubmit().performClick();
        // The send runs off the main thread, so the test waits for the success dialog instead of
        // idling once.
        TestServer.await(() -> dialog(contact, NMDialog.TITLE_KEY, R.string.contact_us_send_success_title) != null);
        dialog(contact, NMDialog.TITLE_KEY, R.string.contact_us_send_success_title).tvPositive.performClick();
        // The success dialog's positive button finishes the contact screen.
        assertTrue(contact.isFinishing());
    }

    @Test
    public void unreachableServerShowsTheSendError() throws Exception {
        ContactUsActivity contact = fromDrawer(ContactUsActivity.class, R.string.menu_contact_us);
        fill(contact);
        // Port 1 has no listener, so the send fails and the send-error dialog must appear.
        App.serviceUrl = "http://localhost:1";
        contact.getTvSubmit().performClick();
        TestServer.await(() -> dialog(contact, NMDialog.TEXT_KEY, R.string.contact_us_send_error) != null);
    }

    @Test
    public void faqListOpensAnAnswerAndComesBack() throws Exception {
        FaqActivity faq = fromDrawer(FaqActivity.class, R.string.menu_faq);
        // Idling lets the navigation host attach its start destination before its view is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The list destination's root view is the RecyclerView itself, holding one row per FAQ
        // section.
        RecyclerView sections = (RecyclerView) faq.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment().getView();
        assertEquals(App.config.faq.size(), sections.getAdapter().getItemCount());
        View first = sections.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(App.config.faq.get(0).getTitle(), ((TextView) first.findViewById(R.id.tvTitle)).getText().toString());
        RecyclerView questions = first.findViewById(R.id.rvQuestions);
        // Taps the first question of the first section, which should navigate to the detail
        // destination.
        questions.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.id.faqDetail, faq.getNavController().getCurrentDestination().getId());
        Question q = App.config.faq.get(0).getQuestions().get(0);
        FaqDetailFragment detail = (FaqDetailFragment) ((NavHostFragment) faq.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment)).getChildFragmentManager().getPrimaryNavigationFragment();
        // The answer is loaded with loadDataWithBaseURL, so the shadow's last data must contain
        // the question's response text.
        assertTrue(shadowOf((WebView) detail.getView()).getLastLoadDataWithBaseURL().data.contains(q.getResponse()));
        // On the detail destination the back arrow is shown. Tapping it returns to the list, and
        // the close button finishes the activity.
        assertEquals(View.VISIBLE, faq.getIvBack().getVisibility());

        faq.getIvBack().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.faqList, faq.getNavController().getCurrentDestination().getId());
        faq.getIvClose().performClick();
        assertTrue(faq.isFinishing());
    }

    /** A web view reads whatever lies inside the style block as stylesheet text: the font links must sit outside it. */
    @Test
    public void faqAnswerLinksItsFontsOutsideTheStyleBlock() {
        // Builds a one-off Question and renders it with the application context, without any
        // screen.
        String html = new Question("Q", "R").asHtml(RuntimeEnvironment.getApplication());
        assertTrue(html.contains("<link"));
        assertFalse(html.substring(html.indexOf("<style>"), html.indexOf("</style>")).contains("<link"));
    }
}
