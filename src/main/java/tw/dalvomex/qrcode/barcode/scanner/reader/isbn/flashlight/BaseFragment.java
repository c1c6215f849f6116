/*
 * Records the hosting FragmentActivity when the fragment is attached. If that host is a
 * MainFragmentActivity, it hides the host's menu. It inflates the gallery_fragment layout as the
 * fragment's view, and the other lifecycle overrides only call through to Fragment.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class BaseFragment extends Fragment {

	/**
	 * Set in onAttach. It stays null when neither the context nor getActivity() is a
	 * FragmentActivity.
	 */
	protected FragmentActivity activity;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof FragmentActivity) {
			activity = (FragmentActivity) context;
		}			
		
		// Uses getActivity() only when the context passed in is not a FragmentActivity.
		if (activity == null && getActivity() instanceof FragmentActivity) {
			activity = getActivity();
		}	
		
		// A null activity fails this instanceof test, so in that case the menu call is skipped.
		if (activity instanceof MainFragmentActivity) {
			MainFragmentActivity mainFragmentActivity = (MainFragmentActivity) activity;
			mainFragmentActivity.setMenuVisible(false);
		}				
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View rootView = inflater.inflate(
				R.layout.gallery_fragment, container,
				false);

		
		return rootView;
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    @Override
    public void onResume() {
        super.onResume();    
    }    
}
