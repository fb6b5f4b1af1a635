/*
 * Lets the user pick one or several local images from folders built out of the device's media
 * store, or take a new photo, and reports the outcome on the default EventBus as single, multiple
 * or cancel events tagged with the caller's requester id. init reads the intent options, and
 * onResume checks the file permission before either opening the camera or scanning folders into
 * the grid. A grid tap then finishes at once, starts a crop whose result returns as a bus event,
 * or toggles membership in curSelectedImageList. That list is mirrored item for item by the
 * thumbnail strip in llSelectedImagesContainer.
 */
package cn.ixvaren.android.utils.image.select;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.R;
import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.DeviceUtil;
import cn.ixvaren.android.utils.image.crop.CropImageUtil;
import cn.ixvaren.android.utils.image.crop.event.OnCropImageOkEvent;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageCancelEvent;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageMultipleEvent;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageSingleEvent;
import cn.ixvaren.android.utils.image.select.impl.LocalImage;
import cn.ixvaren.android.utils.model.ImageFolder;
import cn.ixvaren.android.utils.permission.PermissionUtil;
import cn.ixvaren.android.utils.permission.prompt.PermissionPromptDialog;
import cn.ixvaren.android.utils.permission.prompt.PermissionPromptUtil;
import cn.ixvaren.android.utils.permission.prompt.model.CameraPermissionPrompter;
import cn.ixvaren.android.utils.permission.prompt.model.FileSystemPermissionPrompter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImageSelectActivity extends Activity implements View.OnClickListener {

    private static final String CAMERA_FOLDER_NAME = "Camera";
    private static final String EXCLUDED_FOLDER_NAME = "thumbnail";
    /**
     * Directory that selectImageFromCamera writes new photos into, resolved from external storage
     * once, when the class is initialised.
     */
    public static final File CAMERA_FOLDER = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/");
    public static final int SELECT_MODE_SINGLE = 1;
    public static final int SELECT_MODE_MULTIPLE = 2;
    public static final int DEFAULT_MAX_SELECT_COUNT = 9;
    /**
     * Request code that onActivityResult matches to recognise the camera's result.
     */
    public static final int SELECT_PIC_FROM_CAMERA = 4765;

    // UI
    private GridView gvImages;
    private ListView lvImageFloders;
    private TextView tvBackToImageFolder;
    private TextView tvHeaderText;
    private HorizontalScrollView hsSelectedImage;
    private LinearLayout llSelectedImagesContainer;
    private Animation shakXAnim;
    private LinearLayout llOk;
    private TextView tvSelectedImageCount;
    private LinearLayout llFooter;
    private ImageAdapter imageAdapter;

    // data
    private long requesterId;
    /**
     * Images chosen in multiple mode, in the order chosen; addOneSelectedImage,
     * setSelectedImageView and deleteSelectedImage change this list and the strip container
     * together, so index i here is the strip child at index i.
     */
    private ArrayList<IImage> curSelectedImageList = new ArrayList<>();
    private int selectMode;
    /**
     * Read only in multiple mode; in single mode it stays 0 and is never consulted.
     */
    private int maxSelectCount;
    /**
     * Folders from the latest scan; both adapters and back navigation read this field on each use,
     * so reassigning it in next() is what later getView calls see.
     */
    private List<ImageFolder> imageFolders = new ArrayList<>();
    /**
     * Set as a side effect of getImageFolders when a folder named Camera is found; next() opens
     * that folder first.
     */
    private ImageFolder cameraFolder;
    /**
     * Images of the folder shown in the grid; grid position p above 0 maps to index p - 1 because
     * cell 0 is the camera tile.
     */
    private List<IImage> curImageList = new ArrayList<>();
    private boolean needCrop;
    /**
     * Target file of the pending camera capture; it is saved and restored across recreation so
     * onActivityResult can still locate it.
     */
    public File curCameraImage;
    private boolean selectImageFromCameraOnly;
    /**
     * Id returned by CropImageUtil.cropImage, compared in onCropImageOkEvent so crop results for
     * other requesters are ignored.
     */
    private long cropImageRequesterId;
    private FileSystemPermissionPrompter fileSystemPermissionPrompter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the UI is built so crop results can be delivered; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        setContentView(R.layout.zylib_activity_image_select);
        init();
        // Restored after init so a recreated activity still knows the file path it handed to the
        // camera app.
        if (savedInstanceState != null) {
            String cameraImagePath = savedInstanceState.getString("cur_camera_image");
            if (cameraImagePath != null) {
                curCameraImage = new File(cameraImagePath);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (curCameraImage != null) {
            outState.putString("cur_camera_image", curCameraImage.getAbsolutePath());
        }
    }

    private void init() {
        // UI初始化
        shakXAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);
        llOk = findViewById(R.id.ll_ok);
        tvSelectedImageCount = findViewById(R.id.tv_image_count);
        llOk.setOnClickListener(this);
        tvBackToImageFolder = findViewById(R.id.tv_header_left);
        tvBackToImageFolder.setOnClickListener(this);
        findViewById(R.id.tv_header_right).setOnClickListener(this);
        tvHeaderText = findViewById(R.id.tv_header_center_text);
        hsSelectedImage = findViewById(R.id.hs_selected_images);
        llSelectedImagesContainer = findViewById(R.id.ll_selected_images);
        llFooter = findViewById(R.id.ll_footer);

        // 数据初始化
        Intent intent = getIntent();
        // Any value other than SELECT_MODE_SINGLE, including the -1 default, takes the
        // multiple-mode branch below.
        selectMode = intent.getIntExtra("select_image_mode", -1);
        requesterId = intent.getLongExtra("requester_id", -1);
        selectImageFromCameraOnly = intent.getBooleanExtra("select_image_from_camera_only", false);
        if (selectMode == SELECT_MODE_SINGLE) {
            llFooter.setVisibility(View.GONE);
            needCrop = intent.getBooleanExtra("select_image_need_crop", false);
        } else {
            llFooter.setVisibility(View.VISIBLE);
            // The caller may pass images already chosen; they appear in the strip and count
            // against maxSelectCount.
            curSelectedImageList = (ArrayList<IImage>) intent.getSerializableExtra("select_image_added_image_list");
            if (curSelectedImageList == null) {
                curSelectedImageList = new ArrayList<>();
            }
            maxSelectCount = intent.getIntExtra("select_image_max_count", DEFAULT_MAX_SELECT_COUNT);
            setSelectedImageView();
        }

        // init views
        lvImageFloders = findViewById(R.id.lv_image_folders);
        // A blank 84 dp footer leaves empty space after the last folder; its list position equals
        // imageFolders.size(), which the click check below ignores.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 84f));
        View footer = new View(this);
        footer.setLayoutParams(lp);
        lvImageFloders.addFooterView(footer);
        gvImages = findViewById(R.id.gv_images);
        imageAdapter = new ImageAdapter();
        gvImages.setAdapter(imageAdapter);
        lvImageFloders.setAdapter(new ImageFolderAdapter());
        lvImageFloders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= imageFolders.size())
                    return;
                showImageListView(imageFolders.get(position));
            }
        });
        gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cell 0 is the camera tile in both this handler and ImageAdapter.getView.
                if (position == 0) {
                    // 相机
                    selectImageFromCamera();
                } else {
                    // Positions past the image list are the blank padding cells the adapter adds,
                    // so taps there do nothing. With 3 images the count is 8: position 3 maps to
                    // index 2, and positions 4 to 7 return here.
                    if (position > curImageList.size())
                        return;
                    final IImage image = curImageList.get(position - 1);
                    // The mark on the tapped cell is toggled directly on that view rather than by
                    // refreshing the whole adapter.
                    View view_mark = view.findViewById(R.id.view_mark);
                    if (selectMode == SELECT_MODE_SINGLE) {
                        // When cropping, the activity stays open until onCropImageOkEvent reports
                        // the cropped file.
                        if (needCrop) {
                            cropImageRequesterId = CropImageUtil.cropImage(ImageSelectActivity.this, image.getRealPath());
                        } else {
                            EventBus.getDefault().post(new OnSelectImageSingleEvent(requesterId, image));
                            finish();
                        }
                    } else {
                        if (curSelectedImageList.contains(image)) {
                            view_mark.setVisibility(View.GONE);
                            ImageSelectActivity.this.deleteSelectedImage(image);
                        } else {
                            // At the limit the tap is refused and the OK button shakes instead of
                            // marking the cell.
                            if (curSelectedImageList.size() >= maxSelectCount) {
                                llOk.startAnimation(shakXAnim);
                                return;
                            }
                            view_mark.setVisibility(View.VISIBLE);
                            ImageSelectActivity.this.addOneSelectedImage(image);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fileSystemPermissionPrompter == null) {
            // Built once and reused on later resumes.
            fileSystemPermissionPrompter = new FileSystemPermissionPrompter("读取文件权限", "浏览手机中的图片需要开启读取文件权限");
        }
        if (!PermissionUtil.checkPermissions(this, fileSystemPermissionPrompter)) {
            PermissionPromptUtil.prompt(this, "需要开启读取文件权限", fileSystemPermissionPrompter, new PermissionPromptDialog.PermissionPromptDialogCallBack() {
                @Override
                public void onPreGotoAppInfo() {
                }

                @Override
                public void onCancel() {
                    finish();
                }
            });
            return;
        }
        next();
    }

    private void next() {
        // In camera-only mode the grid is never filled and the camera opens immediately. Otherwise
        // the Camera folder is preferred, then the first folder; with no folders the back button
        // is hidden and the grid shows only the camera tile and padding.
        if (selectImageFromCameraOnly) {
            selectImageFromCamera();
        } else {
            imageFolders = getImageFolders();
            if (cameraFolder == null) {
                if (imageFolders.size() == 0) {
                    tvBackToImageFolder.setVisibility(View.GONE);
                    showImageListView(null);
                } else {
                    showImageListView(imageFolders.get(0));
                }
            } else {
                // 有相机
                showImageListView(cameraFolder);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Header left steps back from the grid to the folder list, or closes without an event when
        // the list is already showing; header right posts a cancel; OK posts the current multiple
        // selection.
        int id = v.getId();
        if (id == R.id.tv_header_left) {
            if (gvImages.getVisibility() == View.VISIBLE) {
                showImageFolderView();
            } else {
                finish();
            }
        } else if (id == R.id.tv_header_right) {
            EventBus.getDefault().post(new OnSelectImageCancelEvent(requesterId));
            finish();
        } else if (id == R.id.ll_ok) {
            EventBus.getDefault().post(new OnSelectImageMultipleEvent(requesterId, curSelectedImageList));
            finish();
        }
    }

    private void selectImageFromCamera() {
        // Without camera permission only the prompt is shown, and the user has to tap again after
        // granting it.
        if (!PermissionUtil.checkCameraPermission()) {
            PermissionPromptUtil.prompt(this, "拍照需要获取相机权限", new CameraPermissionPrompter(), null);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Named by the current time in milliseconds so successive captures get distinct files.
        curCameraImage = new File(CAMERA_FOLDER, System.currentTimeMillis() + ".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(curCameraImage));
        startActivityForResult(intent, SELECT_PIC_FROM_CAMERA);
    }

    /**
     * Copies the folder's images into curImageList instead of keeping the folder's own list, so a
     * later scan that replaces imageFolders does not change the grid until this runs again. With
     * null, the existing list is kept (empty when no folder was ever shown) and the grid is simply
     * refreshed and shown.
     */
    private void showImageListView(ImageFolder folder) {
        if (folder != null) {
            tvHeaderText.setText(folder.getName());
            lvImageFloders.setVisibility(View.GONE);
            curImageList.clear();
            curImageList.addAll(folder.getImageList());
            imageAdapter.notifyDataSetChanged();
            gvImages.setVisibility(View.VISIBLE);
            tvBackToImageFolder.setVisibility(View.VISIBLE);
        } else {
            imageAdapter.notifyDataSetChanged();
            gvImages.setVisibility(View.VISIBLE);
        }
    }

    private void showImageFolderView() {
        tvBackToImageFolder.setVisibility(View.GONE);
        tvHeaderText.setText(R.string.photo_album);
        gvImages.setVisibility(View.GONE);
        lvImageFloders.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the strip for images handed in through the intent. Tapping a strip item removes its
     * image and refreshes the grid so that cell's mark disappears.
     */
    private void setSelectedImageView() {
        View view;
        ImageView iv_image;
        for (IImage image : curSelectedImageList) {
            view = View.inflate(this, R.layout.zylib_item_selected_image, null);
            iv_image = view.findViewById(R.id.iv_image);
            setImage(iv_image, image.getDisplayPath());
            view.setTag(image);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageSelectActivity.this.deleteSelectedImage((IImage) v.getTag());
                    imageAdapter.notifyDataSetChanged();
                }
            });
            llSelectedImagesContainer.addView(view);
        }
        setSelectedImageCountText();
        // The scroll is posted so it runs after the new children are laid out, keeping the newest
        // item in view.
        hsSelectedImage.post(new Runnable() {
            @Override
            public void run() {
                hsSelectedImage.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Appends to the list and to the strip in the same order, keeping the indexes matched for
     * deleteSelectedImage.
     */
    private void addOneSelectedImage(IImage image) {
        curSelectedImageList.add(image);
        View view = View.inflate(this, R.layout.zylib_item_selected_image, null);
        ImageView iv_image = view.findViewById(R.id.iv_image);
        setImage(iv_image, image.getDisplayPath());
        view.setTag(image);
        llSelectedImagesContainer.addView(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageSelectActivity.this.deleteSelectedImage((IImage) v.getTag());
                imageAdapter.notifyDataSetChanged();
            }
        });
        setSelectedImageCountText();
        hsSelectedImage.post(new Runnable() {
            @Override
            public void run() {
                hsSelectedImage.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    private void deleteSelectedImage(IImage image) {
        // Relies on IImage equality to find the entry and on the shared indexes, so one index
        // removes both the entry and its thumbnail.
        int index = curSelectedImageList.indexOf(image);
        curSelectedImageList.remove(index);
        llSelectedImagesContainer.removeViewAt(index);
        setSelectedImageCountText();
    }

    /**
     * With three images chosen under the default limit this shows "3/9"; the count is hidden when
     * nothing is chosen.
     */
    private void setSelectedImageCountText() {
        if (curSelectedImageList.size() == 0) {
            tvSelectedImageCount.setVisibility(View.GONE);
        } else {
            tvSelectedImageCount.setVisibility(View.VISIBLE);
            tvSelectedImageCount.setText(curSelectedImageList.size() + "/" + maxSelectCount);
        }
    }

    /**
     * Queries the external image media store for file paths, newest modified first, drops rows
     * whose path lacks a parent directory or whose folder is named thumbnail, then groups the rest
     * by their last directory name. Folders appear in order of their newest image, except the
     * Camera folder, which is placed first and remembered in cameraFolder. Folders with equal
     * names under different parents are merged into one.
     */
    public List<ImageFolder> getImageFolders() {
        // 本地存储
        String selection = null;
        String orderBy = android.provider.MediaStore.Images.Media.DATE_MODIFIED + " desc";
        Uri sourceUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String imagePath;
        String[] projection = new String[]{
                android.provider.MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA
        };
        ContentResolver resolver = getContentResolver();
        Cursor imageFolderCursor = resolver.query(sourceUri, projection, selection, null, orderBy);

        List<IImage> images = new ArrayList<>();
        if (imageFolderCursor != null) {
            while (imageFolderCursor.moveToNext()) {
                imagePath = imageFolderCursor.getString(imageFolderCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                // Skips paths that have no parent segment, which getFolderNameFromFullPath needs.
                // Rows with a null path are skipped as well.
                if (imagePath == null || imagePath.split("/").length < 2) {
                    continue;
                }
                if (getFolderNameFromFullPath(imagePath).equals(EXCLUDED_FOLDER_NAME)) {
                    continue;
                }
                images.add(new LocalImage(imagePath));
            }
            imageFolderCursor.close();
        }

        List<ImageFolder> imageFolders = new ArrayList<>();
        Map<String, ImageFolder> imageFolderMap = new HashMap<>();
        ImageFolder loopFolder;
        String folderName;
        for (IImage loopImage : images) {
            // Images arrive newest first, so each folder's list keeps that order.
            folderName = getFolderNameFromFullPath(loopImage.getRealPath());
            if (imageFolderMap.containsKey(folderName)) {
                loopFolder = imageFolderMap.get(folderName);
            } else {
                loopFolder = new ImageFolder(folderName);
                imageFolderMap.put(folderName, loopFolder);
                if (folderName.equals(CAMERA_FOLDER_NAME)) {
                    cameraFolder = loopFolder;
                    // Inserting at index 0 shifts the folders found so far down by one.
                    imageFolders.add(0, loopFolder);
                } else {
                    imageFolders.add(loopFolder);
                }
            }
            loopFolder.getImageList().add(loopImage);
        }
        return imageFolders;
    }

    /**
     * Looks up the thumbnail path for a media-store image id, returning null when the query yields
     * no cursor or no row; the finally block closes the cursor on each path.
     */
    private String getThumbPath(int id) {
        String thumbPath = null;
        ContentResolver cr = getContentResolver();
        Cursor newCursor = cr.query(android.provider.MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Thumbnails.DATA},
                MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
                new String[]{id + ""},
                null);
        try {
            if (newCursor != null) {
                if (newCursor.moveToNext()) {
                    thumbPath = newCursor.getString(newCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                }
            }
            return thumbPath;
        } finally {
            if (newCursor != null) {
                newCursor.close();
            }
        }
    }

    /**
     * Returns the second-to-last "/" segment. For /storage/emulated/0/DCIM/Camera/a.jpg that is
     * Camera; a bare "a.jpg" has only one segment, which is why the scan skips such paths
     * beforehand.
     */
    private String getFolderNameFromFullPath(String fullPath) {
        String[] paths = fullPath.split("/");
        return paths[paths.length - 2];
    }

    private void setImage(ImageView imageView, String path) {
        LoadImageUtil.loadImage(this, path, R.drawable.transparent, R.drawable.transparent, imageView, false, false);
    }

    @Override
    public void onBackPressed() {
        // Back from the grid returns to the folder list only when folders exist; otherwise a
        // cancel event is posted before the default handling closes the activity.
        if (gvImages.getVisibility() == View.VISIBLE && imageFolders.size() > 0) {
            showImageFolderView();
        } else {
            EventBus.getDefault().post(new OnSelectImageCancelEvent(requesterId));
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful capture the new file is handed to the system scanner and reported,
        // alone in single mode or appended to the existing selection in multiple mode. A cancelled
        // capture keeps the picker open unless it is camera-only.
        if (requestCode == SELECT_PIC_FROM_CAMERA) {
            if (resultCode == RESULT_OK) {
                SelectImageUtil.notifySystemScanOneFile(this, curCameraImage);
                if (selectMode == SELECT_MODE_SINGLE) {
                    EventBus.getDefault().post(new OnSelectImageSingleEvent(requesterId, new LocalImage(curCameraImage.getAbsolutePath())));
                } else {
                    curSelectedImageList.add(new LocalImage(curCameraImage.getAbsolutePath()));
                    EventBus.getDefault().post(new OnSelectImageMultipleEvent(requesterId, curSelectedImageList));
                }
            } else {
                if (selectImageFromCameraOnly) {
                    finish();
                }
                return;
            }
        }
        // Reached after a successful capture and for any other request code.
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCropImageOkEvent(OnCropImageOkEvent event) {
        // Only the crop this instance started is accepted, and the cropped file is reported as the
        // single selection.
        if (cropImageRequesterId == event.getRequesterId()) {
            EventBus.getDefault().post(new OnSelectImageSingleEvent(requesterId, new LocalImage(event.getCropedImage().getAbsolutePath())));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops the bus from delivering crop events to a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * One row per folder showing its name and image count; each call reads the current
     * imageFolders field.
     */
    private class ImageFolderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return imageFolders.size();
        }

        @Override
        public Object getItem(int position) {
            return imageFolders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FolderViewHolder viewHolder;
            if (convertView == null) {
                convertView = View.inflate(ImageSelectActivity.this, R.layout.zylib_item_image_folder_list, null);
                viewHolder = new FolderViewHolder();
                viewHolder.tvName = convertView.findViewById(R.id.tv_name);
                viewHolder.tvCount = convertView.findViewById(R.id.tv_image_count);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (FolderViewHolder) convertView.getTag();
            }
            ImageFolder folder = imageFolders.get(position);
            viewHolder.tvName.setText(folder.getName());
            viewHolder.tvCount.setText(folder.getImageList().size() + "张图片");
            return convertView;
        }

        private class FolderViewHolder {

            TextView tvName;

            TextView tvCount;
        }
    }

    /**
     * Grid cells are square and sized so that four fit across each row.
     */
    private class ImageAdapter extends BaseAdapter {

        private AbsListView.LayoutParams itemLp;
        private int imageSize;

        public ImageAdapter() {
            int[] screenSize = new int[2];
            DeviceUtil.getScreenSize(ImageSelectActivity.this, screenSize);
            // Four columns with three 5 dp gaps: if the screen is 1080 px wide and 5 dp is 15 px,
            // imageSize = (1080 - 45) / 4 = 258 after integer division.
            imageSize = (screenSize[0] - DensityUtil.dip2px(ImageSelectActivity.this, 5f) * 3) / 4;
            itemLp = new AbsListView.LayoutParams(imageSize, imageSize);
        }

        @Override
        public int getCount() {
            // One camera cell, then the images, then four blank cells: 0 images give 5 cells and
            // 10 images give 15.
            return curImageList.size() + 5;
        }

        @Override
        public Object getItem(int position) {
            return curImageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ImageViewHolder();
                convertView = View.inflate(ImageSelectActivity.this, R.layout.zylib_item_image_for_select, null);
                // The size is applied only on inflation; recycled views keep it.
                convertView.setLayoutParams(itemLp);
                viewHolder.ivImage = convertView.findViewById(R.id.iv_image);
                viewHolder.viewMark = convertView.findViewById(R.id.view_mark);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ImageViewHolder) convertView.getTag();
            }
            // Views are recycled, so each branch resets both the image and the mark, and a cell
            // never keeps content from an earlier position.
            if (position == 0) {
                viewHolder.viewMark.setVisibility(View.GONE);
                LoadImageUtil.loadImage(ImageSelectActivity.this, LoadImageUtil.PREFIX_DRAWABLE + R.drawable.icon_camera_in_select_image, R.drawable.transparent, R.drawable.transparent,
                        viewHolder.ivImage, false, false);
            } else if (position <= curImageList.size()) {
                IImage image = curImageList.get(position - 1);
                LoadImageUtil.loadImage(ImageSelectActivity.this, image.getDisplayPath(), R.drawable.transparent, R.drawable.transparent,
                        viewHolder.ivImage, false, false);
                // The mark follows membership in curSelectedImageList, so a refresh after a strip
                // removal clears it.
                if (curSelectedImageList.contains(image)) {
                    viewHolder.viewMark.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.viewMark.setVisibility(View.GONE);
                }
            } else {
                // Blank cells load an empty path with transparent placeholders so a recycled cell
                // does not keep its old picture.
                LoadImageUtil.loadImage(ImageSelectActivity.this, "", R.drawable.transparent, R.drawable.transparent,
                        viewHolder.ivImage, false, false);
                viewHolder.viewMark.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ImageViewHolder {
            ImageView ivImage;
            View viewMark;
        }
    }

}
