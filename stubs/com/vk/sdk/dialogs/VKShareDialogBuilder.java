// Stand-in for the VK SDK 1.x share dialog (see com.vk.sdk.VKSdk): a dialog whose Send posts to the
// signed-in user's wall (kept in memory) and whose Cancel cancels.
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKUploadImage;

public class VKShareDialogBuilder {
    private static int posts;

    private String text;
    private String linkTitle;
    private String link;
    private VKPhotoArray photos;
    private VKUploadImage[] images;
    private VKShareDialogListener listener;

    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);

        void onVkShareCancel();

        void onVkShareError(VKError error);
    }

    public VKShareDialogBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public VKShareDialogBuilder setUploadedPhotos(VKPhotoArray photos) {
        this.photos = photos;
        return this;
    }

    public VKShareDialogBuilder setAttachmentImages(VKUploadImage[] images) {
        this.images = images;
        return this;
    }

    public VKShareDialogBuilder setAttachmentLink(String linkTitle, String link) {
        this.linkTitle = linkTitle;
        this.link = link;
        return this;
    }

    public VKShareDialogBuilder setShareDialogListener(VKShareDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public void show(FragmentManager manager, String tag) {
        ShareDialog dialog = new ShareDialog();
        dialog.builder = this;
        dialog.show(manager, tag);
    }

    private void post() {
        if (VKAccessToken.currentToken() == null) {
            listener.onVkShareError(new VKError(VKError.AUTH_FAILED, "User authorization failed"));
            return;
        }
        for (VKUploadImage image : images == null ? new VKUploadImage[0] : images) {
            if (image.mImageData == null) {
                listener.onVkShareError(new VKError(VKError.BAD_PARAMETER, "image upload failed: no image"));
                return;
            }
        }
        // The post id is a per-process counter starting at 1, and no image is uploaded, unlike the
        // VK SDK, which uploads the images and posts through the service to get the id.
        listener.onVkShareComplete(++posts);
    }

    public static class ShareDialog extends DialogFragment {
        VKShareDialogBuilder builder;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setTitle(builder.linkTitle)
                    .setMessage(builder.text + "\n" + builder.link
                            + (builder.photos == null ? "" : "\n" + builder.photos.size() + " photo(s)"))
                    .setPositiveButton("Send", (d, which) -> builder.post())
                    .setNegativeButton("Cancel", (d, which) -> builder.listener.onVkShareCancel())
                    .create();
        }
    }
}
