/*
 * Drives the chat screen end to end against a second peer paired by code. It checks that text and
 * files travel both ways, that sent messages reach delivered status, that received text can be
 * copied and that a received file opens through a content provider. Each test pairs first through
 * openChat, then acts through view clicks and the peer's own send methods. It polls with waitFor
 * so the background network work and the main looper move forward together. The stored thread from
 * thread() fixes the order: index 0 is the app's first send and index 1 is the peer's reply.
 */
package com.dradevik.najwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dradevik.najwa.app.StoredMsg;
import com.dradevik.najwa.ui.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends Harness {

    /**
     * Pairing must finish before the activity is built, because the chat is opened on the peer's
     * fingerprint passed as EXTRA_PEER; setup() runs the activity through its creation lifecycle.
     */
    private ChatActivity openChat() throws Exception {
        pairByCode();
        return Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra(ChatActivity.EXTRA_PEER, peer.me.fingerprint)).setup().get();
    }

    /**
     * Reads up to 500 stored messages for the paired peer; the tests index into this list in send
     * order.
     */
    private List<StoredMsg> thread() {
        return mesh().db().thread(peer.me.fingerprint, 500);
    }

    /**
     * Builds the row straight from the adapter, so its views can be inspected without a layout
     * pass.
     */
    private View row(ChatActivity chat, int i) {
        ListView list = chat.findViewById(R.id.listMessages);
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void textGoesBothWaysWithDeliveryStatusAndCanBeCopied() throws Exception {
        ChatActivity chat = openChat();
        EditText edt = chat.findViewById(R.id.edtMessage);
        // Whitespace-only input must be ignored: after this click the thread is still empty.
        edt.setText("   ");
        chat.findViewById(R.id.btnSend).performClick();
        assertEquals(0, thread().size());

        edt.setText("مرحبا يا صديقي");
        chat.findViewById(R.id.btnSend).performClick();
        // A successful send clears the input box.
        assertEquals("", edt.getText().toString());
        waitFor("the peer to get the text", () -> peer.texts.contains("مرحبا يا صديقي"));
        // Delivery arrives later than the send, once the peer's acknowledgement comes back, so its
        // status has to be polled.
        waitFor("delivery", () -> thread().get(0).status == StoredMsg.STATUS_DELIVERED);
        String meta = ((TextView) row(chat, 0).findViewById(R.id.txtMeta)).getText().toString();
        // The row's meta line must end with the delivered label, which proves the list redrew
        // after the status changed.
        assertTrue(meta, meta.endsWith(chat.getString(R.string.status_delivered)));

        // sendText returns the message id, which is checked below against the acknowledgements the
        // peer receives.
        String mid = peer.sendText("أهلا");
        ListView list = chat.findViewById(R.id.listMessages);
        // Polling the list count rather than the database also proves that the UI refreshed on an
        // incoming message.
        waitFor("the reply", () -> list.getCount() == 2);
        assertEquals("أهلا", thread().get(1).text);
        assertEquals(StoredMsg.DIR_IN, thread().get(1).dir);
        waitFor("the app's ack", () -> peer.acked.contains(mid));

        // A long press on position 1, the received reply, must copy its text to the system
        // clipboard.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ClipboardManager cm = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("أهلا", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void filesGoBothWaysAndAReceivedFileOpensThroughTheProvider() throws Exception {
        ChatActivity chat = openChat();
        // 100,000 bytes from a fixed seed give a payload larger than a trivial one and repeatable
        // across runs.
        byte[] data = new byte[100_000];
        new Random(7).nextBytes(data);
        File picked = new File(chat.getCacheDir(), "photo.jpg");
        Files.write(picked.toPath(), data);

        chat.findViewById(R.id.btnAttach).performClick();
        // The attach click starts a picker for a result; the test answers that same intent with a
        // file Uri in place of a real picker.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor("the peer to get the file", () -> !peer.files.isEmpty());
        // The peer must receive identical bytes and the original file name.
        assertArrayEquals(data, Files.readAllBytes(peer.files.get(0).toPath()));
        assertEquals("photo.jpg", peer.files.get(0).getName());
        waitFor("delivery", () -> thread().get(0).status == StoredMsg.STATUS_DELIVERED);

        File back = new File(chat.getCacheDir(), "notes.txt");
        Files.write(back.toPath(), "ملاحظات".getBytes("UTF-8"));
        peer.sendFile(back, "text/plain");
        ListView list = chat.findViewById(R.id.listMessages);
        waitFor("the app to show the file", () -> list.getCount() == 2);
        assertEquals("notes.txt", thread().get(1).fileName);
        // Clicking the received file opens a chooser whose wrapped EXTRA_INTENT carries a content
        // Uri; reading it through the content resolver proves the provider serves the stored
        // bytes.
        list.performItemClick(null, 1, 0);
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        try (InputStream in = chat.getContentResolver().openInputStream(view.getData())) {
            assertEquals("ملاحظات", new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
