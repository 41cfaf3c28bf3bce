/*
 * Main screen that lists course packets as colored cards in a vertical RecyclerView, with drawer
 * entries for about, feedback and the intro video. CoursePacketAdapter copies ApiService's packet
 * list, and each card shows the packet name, its content count and an image. Tapping a card asks
 * PacketManager whether the packet is ready: if it is, openVideo starts VideoPlayback with the
 * packet uid, asking for the camera permission first on newer Android; if not, the user is offered
 * a download. onResume checks for an app update until UpdateManager reports that one has been
 * notified.
 */
package com.fendenia.ar.app;

import android.Manifest;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.io.ViewUtils;
import com.fendenia.ar.service.ApiService;
import com.fendenia.ar.service.PacketManager;
import com.fendenia.ar.service.ServiceError;
import com.fendenia.ar.service.UpdateManager;
import com.fendenia.ar.service.packet.Packet;
import com.fendenia.ar.videoplayback.VideoPlayback;
import com.fendenia.ar.widget.ListItemHelper;
import com.fendenia.util.StringUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MenuActivity extends DrawerActivity {
    /**
     * Shared options: images are cached in memory and on disk, decoded with power-of-two
     * downsampling, and the app logo is shown while loading, for an empty URI and on failure.
     */
    public static DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .showImageOnLoading(R.drawable.app_logo)
            .showImageForEmptyUri(R.drawable.app_logo)
            .showImageOnFail(R.drawable.app_logo)
            .build();

    private RecyclerView packetList;
    private CoursePacketAdapter adapter;
    /**
     * Card background colors copied from the packet_colors resource array; an entry that cannot be
     * read as a color becomes 0.
     */
    private int[] cardColors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        packetList = (RecyclerView) findViewById(R.id.packet_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        packetList.setLayoutManager(layoutManager);

        // The adapter's constructor passes packetList to ListItemHelper, so it must be built after
        // packetList is looked up.
        adapter = new CoursePacketAdapter();
        packetList.setAdapter(adapter);

        setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // The colors are copied into a plain int array so the TypedArray can be recycled right
        // away, as Android requires.
        TypedArray colors = getResources().obtainTypedArray(R.array.packet_colors);
        cardColors = new int[colors.length()];
        for (int i = 0; i < colors.length(); i++) {
            cardColors[i] = colors.getColor(i, 0);
        }
        colors.recycle();

        // With no update info this shows nothing; onResume runs its own update check.
        UpdateManager.getInstance().showUpdateDialog(this, null, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once an update has been notified, later resumes skip the check.
        if (!UpdateManager.getInstance().isUpdateNotified()) {
            UpdateManager.getInstance().checkForUpdate(this, false);
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Maps the clicked card back to its adapter position; NO_POSITION (-1) means the view
            // is no longer laid out, and the click is ignored.
            int position = packetList.getChildLayoutPosition(view);
            if (position >= 0) {
                final Packet packet = adapter.getPacket(position);
                PacketManager packetManager = ApiService.getInstance()
                        .createPacketManager(packet);
                try {
                    // Short-circuit: extractPacket runs only when the packet is not downloaded,
                    // and a successful extraction counts as ready. For example, downloaded false
                    // and extraction true leads to openVideo; the dialog appears only when both
                    // are false.
                    if (!(packetManager.isDownloaded() || packetManager.extractPacket(MenuActivity.this))) {
                        AppDialogs.createOkCancelDialogRes(MenuActivity.this, R.string.message_download_package_confirm,
                                new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                        if (which == DialogAction.POSITIVE) {
                                            // A download starts only on the positive button;
                                            // cancel just closes the dialog.
                                            new PackageDownloader(MenuActivity.this, packet).downloadPackage();
                                        }
                                    }
                                });

                    } else {
                        openVideo(packet);
                    }
                } catch (final IOException ex) {
                    // ServiceError turns the IOException into a user message; if that message is
                    // empty, nothing is shown and the menu stays open.
                    final String errorMessage = ServiceError.fromException(ex).getMessage();
                    if (StringUtils.isNotEmpty(errorMessage)) {
                        // Posted through getHandler, so the toast and finish run in a later pass
                        // of the message loop rather than inside the click callback.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                ViewUtils.makeLongToast(MenuActivity.this, errorMessage).show();
                                finish();
                            }
                        });
                    }
                }
            }
        }
    };

    private void openVideo(final Packet packet) {
        // Below Android M, permissions are granted at install, so the player starts without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Dexter.withActivity(this).withPermissions(Manifest.permission.CAMERA)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // If the camera permission is denied, nothing happens and the user
                            // stays on the menu.
                            if (report.areAllPermissionsGranted()) {
                                startActivity(new Intent(MenuActivity.this, VideoPlayback.class)
                                        .putExtra("packet_uid", packet.getPacketUid()));
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, final PermissionToken token) {
                            // The dialog receives the token so it can continue or cancel the
                            // pending permission request.
                            AppDialogs.createPermissionDialog(MenuActivity.this, token, R.string.permission_camera_rationale);
                        }
                    }).check();
        } else {
            startActivity(new Intent(this, VideoPlayback.class)
                    .putExtra("packet_uid", packet.getPacketUid()));
        }
    }

    class CoursePacketAdapter extends RecyclerView.Adapter {
        /**
         * Snapshot of the service's packets, replaced as a whole by reload.
         */
        private List<Packet> packets;
        private String labelSuffix;
        private ListItemHelper cardHelper;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((CourseViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public CoursePacketAdapter() {
            reload();
            cardHelper = new ListItemHelper(packetList);
        }

        public void reload() {
            // Copying into a new list means later changes to the service list show up only after
            // the next reload; notifyDataSetChanged then redraws every card.
            packets = new ArrayList<Packet>(ApiService.getInstance().getPackets());
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return (packets != null ? packets.size() : 0);
        }


        public Packet getPacket(int position) {
            // Out-of-range positions return null instead of throwing, so callers must handle null.
            return (position >= 0 && position < getItemCount() ? packets.get(position) : null);
        }

        public CourseViewHolder createItemHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.course_item_layout, parent, false);
            CourseViewHolder holder = new CourseViewHolder(view);
            // The holder is stored as the view's tag, and every card shares itemClickListener,
            // which finds its packet by layout position.
            view.setTag(holder);
            view.setOnClickListener(itemClickListener);

            // cardHelper sees each card once when it is created and again at every bind.
            cardHelper.onCreateItem(view);
            return holder;
        }

        public void bindItem(final CourseViewHolder holder, final int position) {
            holder.bind(position, packets.get(position), labelSuffix);
            cardHelper.onBindItem(holder.itemView, position);
        }


        public class CourseViewHolder extends RecyclerView.ViewHolder {
            private ImageView thumbnail;
            private CardView card;
            private TextView nameText;
            private TextView courseCountText;
            private TextView totalTimeText;

            public CourseViewHolder(View view) {
                super(view);
                thumbnail = (ImageView) view.findViewById(R.id.img_product);
                card = (CardView) view.findViewById(R.id.card_view);
                nameText = (TextView) view.findViewById(R.id.txt_name);
                courseCountText = (TextView) view.findViewById(R.id.txt_course_count);
                totalTimeText = (TextView) view.findViewById(R.id.txt_total_time);
            }

            public void bind(int position, Packet packet, String labelSuffix) {
                // Colors cycle by position modulo 5, so position 7 uses cardColors[2];
                // packet_colors needs at least five entries.
                card.setCardBackgroundColor(cardColors[position % 5]);
                nameText.setText(packet.getName());

                // The count is the size of the contents of a new PacketManager for the packet,
                // formatted into the course_count string and shown through setPersianText.
                ViewUtils.setPersianText(courseCountText,
                        String.format(MenuActivity.this.getString(R.string.course_count),
                                ApiService.getInstance().createPacketManager(packet).getContents().size()));

                // The thumbnail is a local drawable from DarsyarProduct, not an image loaded by
                // URL.
                thumbnail.setImageDrawable(DarsyarProduct.fromPacket(packet).getImage(MenuActivity.this));
                ApiService.getInstance().createPacketManager(packet);
            }
        }
    }

    @Override
    protected boolean onDrawerItemSelected(int actionId) {
        boolean handled;
        // Ids not handled here go to DrawerActivity, and its answer is returned.
        switch (actionId) {
            case R.id.action_about:
                startActivity(new Intent(this, HtmlViewActivity.class)
                        .putExtra("asset_html", "about.html"));
                handled = true;
                break;

            case R.id.action_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                handled = true;
                break;

            case R.id.action_help:
                // The help entry replays the intro video in PlayActivity rather than opening
                // HelpActivity.
                startActivity(new Intent(this, PlayActivity.class));
                handled = true;
                break;

            default:
                handled = super.onDrawerItemSelected(actionId);
                break;
        }
        return handled;
    }
}
