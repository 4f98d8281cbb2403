/*
 * Shows the list of trusted peers as chats, each with its online state and latest message, and
 * gives actions to pair, rediscover, rename, untrust, delete and change settings. A Mesh instance
 * from NajwaApp is the source of all data. refresh rebuilds the rows snapshot from the mesh prefs,
 * online checks and message database, then tells PeerAdapter to redraw from rows. The activity
 * registers as a Mesh listener in onCreate and unregisters in onDestroy. Each listener callback,
 * and each onResume, runs refresh again.
 */
package com.dradevik.najwa.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dradevik.najwa.R;
import com.dradevik.najwa.app.Mesh;
import com.dradevik.najwa.app.NajwaApp;
import com.dradevik.najwa.app.Prefs;
import com.dradevik.najwa.app.StoredMsg;

import java.util.ArrayList;
import java.util.List;

/** Chats list — a plain {@link Activity}. */
public final class MainActivity extends Activity implements Mesh.Listener {

  private TextView txtDevice;
  private TextView txtIdentity;
  private TextView txtStatus;
  private View emptyView;

  Mesh mesh;
  private PeerAdapter adapter;
  final List<Row> rows = new ArrayList<>();

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Runs before setContentView, so any theme it sets is in place when the layout is inflated.
    Ui.applyTheme(this);
    mesh = NajwaApp.mesh(this);
    setContentView(R.layout.activity_main);
    Ui.applyFont(getWindow().getDecorView());

    txtDevice = findViewById(R.id.txtDevice);
    txtIdentity = findViewById(R.id.txtIdentity);
    txtStatus = findViewById(R.id.txtStatus);
    emptyView = findViewById(R.id.emptyState);

    ListView list = findViewById(R.id.listPeers);
    adapter = new PeerAdapter();
    list.setAdapter(adapter);
    list.setEmptyView(emptyView);
    // The click position indexes rows directly. This holds because rows only changes inside
    // refresh, which then calls notifyDataSetChanged.
    list.setOnItemClickListener((parent, view, position, id) -> openChat(rows.get(position).peer));
    // Returning true consumes the long press, so the item's normal click does not also open the
    // chat.
    list.setOnItemLongClickListener((parent, view, position, id) -> {
      peerOptions(rows.get(position).peer);
      return true;
    });

    findViewById(R.id.btnFindByCode).setOnClickListener(v -> startActivity(new Intent(this, PairActivity.class).putExtra("mode", "join")));
    findViewById(R.id.btnShowCode).setOnClickListener(v -> startActivity(new Intent(this, PairActivity.class).putExtra("mode", "host")));
    findViewById(R.id.btnRefresh).setOnClickListener(v -> {
      mesh.refreshDiscovery();
      android.widget.Toast.makeText(this, R.string.searching, android.widget.Toast.LENGTH_SHORT).show();
    });
    findViewById(R.id.btnSettings).setOnClickListener(v -> showSettings());

    // The explicit refresh draws the current state at once instead of waiting for the first
    // listener callback.
    mesh.start();
    mesh.addListener(this);
    refresh();
  }

  @Override
  protected void onDestroy() {
    // Unregistering stops the mesh from calling refresh on this destroyed activity and from
    // keeping a reference to it.
    mesh.removeListener(this);
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Picks up changes made while other screens were in front, such as a new pairing or new
    // messages.
    refresh();
  }

  @Override public void onStateChanged() { refresh(); }
  @Override public void onMessage(String peerId) { refresh(); }
  @Override public void onPairingChanged() { refresh(); }

  void refresh() {
    // Skip UI updates while the activity is finishing.
    if (isFinishing()) return;
    txtDevice.setText(mesh.deviceName());
    txtIdentity.setText(getString(R.string.identity_line,
        mesh.identity().shortId(), mesh.localAddress()));

    // Rows are rebuilt from scratch on every call, in the order that prefs().peers() returns them.
    rows.clear();
    for (Prefs.TrustedPeer p : mesh.prefs().peers()) {
      Row r = new Row();
      r.peer = p;
      r.online = mesh.isOnline(p.fingerprint);
      r.last = mesh.db().last(p.fingerprint);
      rows.add(r);
    }
    // With no peers the status shows no chats, with peers but none online it shows the offline
    // hint, and otherwise it shows the count, for example 2 when 2 of 5 peers are online.
    int online = 0;
    for (Row r : rows) if (r.online) online++;
    if (rows.isEmpty()) txtStatus.setText(R.string.status_no_peers);
    else if (online == 0) txtStatus.setText(R.string.peer_offline_hint);
    else txtStatus.setText(getString(R.string.status_online, online));
    adapter.notifyDataSetChanged();
  }

  void openChat(Prefs.TrustedPeer p) {
    startActivity(new Intent(this, ChatActivity.class).putExtra("peer", p.fingerprint));
  }

  void peerOptions(Prefs.TrustedPeer p) {
    String[] items = {getString(R.string.action_rename), getString(R.string.action_forget),
        getString(R.string.action_clear_history)};
    new AlertDialog.Builder(this).setTitle(p.name).setItems(items, (d, which) -> {
      // which matches the items array: 0 is rename, 1 is untrust, and any other index (2) deletes
      // the chat thread.
      if (which == 0) renameDialog(p);
      else if (which == 1) {
        mesh.prefs().untrust(p.fingerprint);
        refresh();
      } else {
        mesh.db().deleteThread(p.fingerprint);
        refresh();
      }
    }).show();
  }

  void renameDialog(Prefs.TrustedPeer p) {
    EditText input = new EditText(this);
    input.setText(p.name);
    input.setSingleLine(true);
    new AlertDialog.Builder(this).setTitle(R.string.action_rename).setView(input)
        .setPositiveButton(R.string.save, (d, which) -> {
          // An empty or whitespace-only entry is ignored, so the stored name stays unchanged.
          String n = input.getText().toString().trim();
          if (!n.isEmpty()) {
            mesh.prefs().rename(p.fingerprint, n);
            refresh();
          }
        }).setNegativeButton(R.string.cancel, null).show();
  }

  void showSettings() {
    View v = LayoutInflater.from(this).inflate(R.layout.dialog_settings, null);
    EditText name = v.findViewById(R.id.edtDeviceName);
    RadioGroup theme = v.findViewById(R.id.grpTheme);
    TextView fp = v.findViewById(R.id.txtFingerprint);
    name.setText(mesh.deviceName());
    // Stored theme mode 1 is light and 2 is dark; any other value selects the system option, which
    // is saved back as 0.
    int mode = mesh.prefs().themeMode();
    theme.check(mode == Prefs.THEME_LIGHT ? R.id.rbLight
        : mode == Prefs.THEME_DARK ? R.id.rbDark : R.id.rbAuto);
    fp.setText(mesh.identity().groupedFingerprint());
    Ui.applyFont(v);
    new AlertDialog.Builder(this).setTitle(R.string.settings).setView(v)
        .setPositiveButton(R.string.save, (d, which) -> {
          String n = name.getText().toString().trim();
          if (!n.isEmpty()) mesh.setDeviceName(n);
          int checked = theme.getCheckedRadioButtonId();
          mesh.prefs().setThemeMode(
              checked == R.id.rbLight ? Prefs.THEME_LIGHT
                  : checked == R.id.rbDark ? Prefs.THEME_DARK : Prefs.THEME_AUTO);
          // Recreates the activity on every save, even if nothing changed, so the layout is
          // rebuilt under the new theme.
          recreate();                            // re-apply the theme
        }).setNegativeButton(R.string.cancel, null).show();
  }

  /**
   * A per-refresh snapshot of one peer, its online flag and its latest stored message, which may
   * be null.
   */
  static final class Row {
    Prefs.TrustedPeer peer;
    boolean online;
    StoredMsg last;
  }

  final class PeerAdapter extends BaseAdapter {
    @Override public int getCount() { return rows.size(); }
    @Override public Object getItem(int i) { return rows.get(i); }
    /**
     * Uses the position as the id, because rows has no stable key of its own.
     */
    @Override public long getItemId(int i) { return i; }

    @Override
    public View getView(int position, View convert, ViewGroup parent) {
      View v = convert;
      // A recycled view is reused, so every field below is set on each call to avoid showing stale
      // values from another row.
      if (v == null) v = LayoutInflater.from(MainActivity.this)
          .inflate(R.layout.item_peer, parent, false);
      Row row = rows.get(position);
      TextView avatar = v.findViewById(R.id.txtAvatar);
      TextView name = v.findViewById(R.id.txtName);
      TextView last = v.findViewById(R.id.txtPreview);
      TextView time = v.findViewById(R.id.txtTime);
      View dot = v.findViewById(R.id.viewDot);

      // Falls back to the peer's short id when it has no name, and the avatar shows the first
      // character of that text in upper case.
      String n = TextUtils.isEmpty(row.peer.name) ? row.peer.shortId() : row.peer.name;
      name.setText(n);
      avatar.setText(n.substring(0, 1).toUpperCase());

      // A peer with no stored messages shows the pairing prompt and an empty time.
      if (row.last == null) {
        last.setText(R.string.no_messages_yet);
        time.setText("");
      } else {
        String body = row.last.kind == StoredMsg.KIND_FILE
            ? getString(R.string.file_prefix,
                row.last.fileName != null ? row.last.fileName : "")
            : (row.last.text != null ? row.last.text : "");
        last.setText(body);
        time.setText(Ui.time(row.last.ts));
      }
      dot.setBackgroundResource(row.online ? R.drawable.dot_online : R.drawable.dot_offline);
      // Offline peers get a red dot and are dimmed to 72% opacity.
      v.setAlpha(row.online ? 1f : 0.72f);
      return v;
    }
  }
}
