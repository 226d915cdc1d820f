/*
 * Shows one gallery photo with its title and caption, all read from the fragment's arguments, so a
 * page the pager rebuilds after recreation shows the same content. The captions' visibility is
 * kept in the arguments too: setCaptionsVisible writes it there first and only then updates any
 * existing view, so onCreateView always starts from the latest state. The image is loaded through
 * the ContentHelper that newInstance passed in, or through the singleton when a restored fragment
 * came without one.
 */
package com.mivorio.dev893577.app1071762;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

/** One page of a gallery: the photo with its title and caption. */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_ASSET_PATH = "asset_path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_SHOWN = "captions_shown";

    private ContentHelper contentHelper;
    private View captions;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
            boolean captionsShown, ContentHelper contentHelper) {
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_SHOWN, captionsShown);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        // The helper is not in the Bundle, so it is lost when the system recreates the fragment;
        // onCreateView falls back to the singleton then.
        fragment.contentHelper = contentHelper;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captions = view.findViewById(R.id.photo_captions);
        // GONE rather than INVISIBLE lets the layout take back the captions' space while they are
        // hidden.
        captions.setVisibility(args.getBoolean(ARG_CAPTIONS_SHOWN) ? View.VISIBLE : View.GONE);
        ImageView image = (ImageView) view.findViewById(R.id.photo_image);
        // A long press opens the gallery screen's context menu (wallpaper, share).
        registerForContextMenu(image);
        if (contentHelper == null) {
            // A page the pager restored after recreation did not come through newInstance.
            contentHelper = ContentHelper.getInstance(getActivity());
        }
        contentHelper.loadPhoto(args.getString(ARG_ASSET_PATH), image);
        return view;
    }

    /** Shows or hides the title and caption; a page without its view yet takes the state when it makes it. */
    public void setCaptionsVisible(boolean shown, boolean animate) {
        // Written even while a view exists, so the state survives the pager destroying and
        // rebuilding this page's view.
        getArguments().putBoolean(ARG_CAPTIONS_SHOWN, shown);
        // Nothing happens when the view already shows the asked state, so no fade plays for it,
        // e.g. hiding captions that are already GONE does nothing.
        if (captions != null && (captions.getVisibility() == View.VISIBLE) != shown) {
            if (animate) {
                captions.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        shown ? android.R.anim.fade_in : android.R.anim.fade_out));
            }
            captions.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }
}
