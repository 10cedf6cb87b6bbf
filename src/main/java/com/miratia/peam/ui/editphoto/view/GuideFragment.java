/*
 * Builds one page of a guide: a looping raw-resource video or a still image, with a title and body
 * text, all picked by resource ids in the fragment arguments. The video follows the page's
 * user-visible hint. When the page is hidden it saves its position and pauses; when the page is
 * shown it seeks back and starts. onDestroy stops it if it is still playing.
 */
package com.miratia.peam.ui.editphoto.view;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.miratia.peam.R;

public class GuideFragment extends Fragment {

    private VideoView videoView;
    /**
     * Position in milliseconds to seek to when the page is shown; -1 means none.
     */
    private int savedPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_guide_view, container, false);
        videoView =  view.findViewById(R.id.item_guide_view_vv_video);
        ImageView imageView = view.findViewById(R.id.item_guide_view_iv_image);
        TextView titleText = view.findViewById(R.id.item_guide_view_tv_title);
        TextView contentsText = view.findViewById(R.id.item_guide_view_tv_content);
        // Arguments must be set. Each id defaults to -1 and only ids above 0 select a branch, so a
        // video id wins over an image id.
        Bundle args = getArguments();
        int titleResId = args.getInt("EXTRA_TITLE_RES_ID", -1);
        int videoResId = args.getInt("EXTRA_VIDEO_RES_ID", -1);
        int imageResId = args.getInt("EXTRA_IMAGE_RES_ID", -1);
        int contentResId = args.getInt("EXTRA_CONTENTS_RES_ID", -1);
        if (videoResId > 0) {
            Uri uri = Uri.parse("android.resource://" + this.getActivity().getPackageName() + "/" + videoResId);
            // Puts the video surface above the window so the page's other views do not hide it.
            videoView.setZOrderOnTop(true);
            videoView.setVideoURI(uri);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                }
            });
            videoView.start();
            videoView.stopPlayback();
            // A value of 0 makes the first visible hint seek to the start.
            savedPosition = 0;
            videoView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        } else {
            if (imageResId > 0) {
                imageView.setImageResource(imageResId);
                videoView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            }
        }
        // Both ids go straight to setText, so each must name a real string resource.
        titleText.setText(titleResId);
        contentsText.setText(contentResId);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // May run before onCreateView, while videoView is still null, and acts only when the video
        // is shown.
        if (null != videoView && videoView.getVisibility() == View.VISIBLE) {
            if (isVisibleToUser) {
                if (savedPosition >= 0) {
                    videoView.seekTo(savedPosition);
                }
                videoView.start();
            } else {
                // The position is saved only when the video can pause; otherwise the earlier
                // savedPosition is kept.
                if (videoView.canPause()) {
                    savedPosition = videoView.getCurrentPosition();
                    videoView.pause();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != videoView && videoView.isPlaying()) {
            videoView.stopPlayback();
        }
    }
}
