package com.velleno.szw.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velleno.szw.R;

/**
 * One page of ImagePagerActivity: the image file at the given path, scaled down to the screen.
 */
public class ImageDetailFragment extends BaseFragment
{
	private ImageView mImageView;

	public static ImageDetailFragment newInstance(String imageUrl)
	{
		ImageDetailFragment fragment = new ImageDetailFragment();
		Bundle args = new Bundle();
		args.putString("url", imageUrl);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.image_detail_fragment, container, false);
		mImageView = (ImageView) view.findViewById(R.id.image);
		return view;
	}

	@Override
	protected void initData()
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mImageView.setImageBitmap(decodeImage(getArguments().getString("url"), dm.widthPixels, dm.heightPixels));
	}

	/** The image file, sampled down by powers of two to about the given size; null if unreadable. */
	public static Bitmap decodeImage(String path, int width, int height)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
