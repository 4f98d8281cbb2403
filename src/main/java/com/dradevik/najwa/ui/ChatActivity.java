/*
 * One conversation with a trusted peer, chosen by the "peer" extra (its fingerprint). Shows the
 * stored history from the mesh database, sends text and files through the mesh, shows delivery
 * status on own messages, opens received files through ReceivedFilesProvider and copies a
 * message's text on a long press. Registers as a Mesh listener in onCreate and redraws on every
 * callback.
 */
package com.dradevik.najwa.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradevik.najwa.R;
import com.dradevik.najwa.app.Mesh;
import com.dradevik.najwa.app.NajwaApp;
import com.dradevik.najwa.app.Prefs;
import com.dradevik.najwa.app.ReceivedFilesProvider;
import com.dradevik.najwa.app.StoredMsg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** A chat with one peer. */
public final class ChatActivity extends Activity implements Mesh.Listener {

    public static final String EXTRA_PEER = "peer";
    /**
     * Request code that matches the file picker's result in onActivityResult.
     */
    private static final int REQ_PICK = 4001;

    Mesh mesh;
    String peer;
    /**
     * Backs the adapter. refresh refills it with the stored thread.
     */
    final List<StoredMsg> msgs = new ArrayList<>();
    private MsgAdapter adapter;
    private TextView txtStatus;
    EditText edtMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.applyTheme(this);
        mesh = NajwaApp.mesh(this);
        setContentView(R.layout.activity_chat);
        Ui.applyFont(getWindow().getDecorView());

        // When the extra is missing or the peer is not trusted, the header shows the raw extra
        // instead of a name.
        peer = getIntent().getStringExtra(EXTRA_PEER);
        Prefs.TrustedPeer p = mesh.prefs().peer(peer);
        ((TextView) findViewById(R.id.txtPeerName)).setText(p == null ? peer : p.name);
        txtStatus = findViewById(R.id.txtPeerStatus);
        edtMessage = findViewById(R.id.edtMessage);

        ListView list = findViewById(R.id.listMessages);
        adapter = new MsgAdapter();
        list.setAdapter(adapter);
        // Only incoming files react to a tap; openFile ignores every other message.
        list.setOnItemClickListener((parent, view, position, id) -> openFile(msgs.get(position)));
        // Returning true consumes the long press, so no click follows it.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            copyText(msgs.get(position));
            return true;
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSend).setOnClickListener(v -> {
            String text = edtMessage.getText().toString().trim();
            // Text that is only whitespace is not sent.
            if (text.isEmpty()) return;
            // The field is cleared only when sendText returns non-null. On null the text stays and
            // an offline notice is shown.
            if (mesh.sendText(peer, text) != null) edtMessage.setText("");
            else Toast.makeText(this, R.string.peer_offline, Toast.LENGTH_SHORT).show();
        });
        findViewById(R.id.btnAttach).setOnClickListener(v -> {
            // Lets the user pick any openable document, of any type.
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            try {
                startActivityForResult(Intent.createChooser(pick, getString(R.string.pick_file)), REQ_PICK);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_file_picker, Toast.LENGTH_SHORT).show();
            }
        });

        // The listener is added before the first refresh, which draws the stored history.
        mesh.start();
        mesh.addListener(this);
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Pairs with addListener in onCreate, so the mesh stops calling back into a destroyed
        // activity.
        mesh.removeListener(this);
        super.onDestroy();
    }

    @Override public void onStateChanged() { refresh(); }
    /**
     * Messages from other peers do not redraw this chat.
     */
    @Override public void onMessage(String peerFp) { if (peer != null && peer.equals(peerFp)) refresh(); }
    /**
     * Pairing changes do not affect this view.
     */
    @Override public void onPairingChanged() {}

    void refresh() {
        // Callbacks can still arrive while the activity is finishing; they are ignored.
        if (isFinishing()) return;
        txtStatus.setText(mesh.isOnline(peer) ? R.string.peer_online : R.string.peer_offline);
        msgs.clear();
        // At most 500 stored messages of this thread are shown.
        msgs.addAll(mesh.db().thread(peer, 500));
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code, or a result with no URI is ignored.
        if (requestCode != REQ_PICK || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // The last path segment is a fallback name for when the provider gives no display name.
        String name = uri.getLastPathSegment();
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
        }
        // The mesh streams from a file, so the picked document is copied into the cache first.
        File dir = new File(getCacheDir(), "outgoing");
        dir.mkdirs();
        // Named after the current time in milliseconds, so two picks rarely share a name.
        File out = new File(dir, System.currentTimeMillis() + ".bin");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[32 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        } catch (Exception e) {
            // If the copy fails, a notice is shown and nothing is sent.
            Toast.makeText(this, R.string.file_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The name falls back to "file". The MIME type may be null when the provider gives none.
        mesh.sendFile(peer, out, name == null ? "file" : name, getContentResolver().getType(uri));
    }

    void openFile(StoredMsg m) {
        if (m.kind != StoredMsg.KIND_FILE || m.dir != StoredMsg.DIR_IN || m.filePath == null) return;
        // Received files are shared through the provider's content URI with read permission, not
        // as a raw path.
        Uri uri = ReceivedFilesProvider.uriFor(new File(m.filePath));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(Intent.createChooser(view, getString(R.string.open_file)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_app_for_file, Toast.LENGTH_SHORT).show();
        }
    }

    void copyText(StoredMsg m) {
        // A file message copies its file name. A message with no text copies nothing.
        String text = m.kind == StoredMsg.KIND_FILE ? m.fileName : m.text;
        if (text == null) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.copy_text), text));
        Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Any status not listed, as on incoming messages, shows as received.
     */
    static int statusText(int status) {
        switch (status) {
            case StoredMsg.STATUS_SENDING: return R.string.status_sending;
            case StoredMsg.STATUS_SENT: return R.string.status_sent;
            case StoredMsg.STATUS_DELIVERED: return R.string.status_delivered;
            case StoredMsg.STATUS_FAILED: return R.string.status_failed;
            default: return R.string.status_received;
        }
    }

    final class MsgAdapter extends BaseAdapter {
        @Override public int getCount() { return msgs.size(); }
        @Override public Object getItem(int i) { return msgs.get(i); }
        @Override public long getItemId(int i) { return msgs.get(i).id; }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            // A recycled row is reused as it is. The font is applied only when a row is first
            // inflated.
            View v = convert;
            if (v == null) {
                v = LayoutInflater.from(ChatActivity.this).inflate(R.layout.item_msg, parent, false);
                Ui.applyFont(v);
            }
            StoredMsg m = msgs.get(position);
            boolean out = m.dir == StoredMsg.DIR_OUT;
            LinearLayout bubble = v.findViewById(R.id.bubble);
            TextView text = v.findViewById(R.id.txtText);
            TextView meta = v.findViewById(R.id.txtMeta);
            ((LinearLayout) v).setGravity(out ? Gravity.END : Gravity.START);
            bubble.setBackgroundResource(out ? R.drawable.bubble_out : R.drawable.bubble_in);
            int color = getColor(out ? R.color.bubble_out_text : R.color.bubble_in_text);
            text.setTextColor(color);
            meta.setTextColor(color);
            text.setText(m.kind == StoredMsg.KIND_FILE
                    ? getString(R.string.file_prefix, m.fileName == null ? "" : m.fileName)
                            + " · " + Ui.size(m.fileSize)
                    : m.text);
            String when = Ui.time(m.ts);
            // Delivery status is shown only on own messages.
            meta.setText(out ? when + " · " + getString(statusText(m.status)) : when);
            return v;
        }
    }
}
