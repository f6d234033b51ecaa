/*
 * Adapts a list of WhitelistPicker.Selector entries for an adapter view, showing each entry's
 * label with its drawable above the text. Rows are inflated once and reused, with the text view
 * kept in a holder stored as the row's tag. getCount and getItem read the same list, and item ids
 * are positions.
 */
package and.dev.cell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;

public class WhitelistAppAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<WhitelistPicker.Selector> whitelistApps;

    /**
     * Keeps the caller's list itself, so changes to it appear once the view is told the data
     * changed.
     */
    WhitelistAppAdapter(Context context, ArrayList<WhitelistPicker.Selector> values) {
        this.context = context;
        whitelistApps = values;
    }

    @Override
    public View getView(int mPosition, View mView, ViewGroup parent) {
        try {
            WhitelistPicker.Selector selector = whitelistApps.get(mPosition);
            if (mView == null) {
                mView = LayoutInflater.from(context).inflate(R.layout.whitelist_app, parent, false);
                AppCompatTextView textView = (AppCompatTextView) mView.findViewById(R.id.testlayout_tv);

                mView.setTag(new ViewHolder(textView));
            }

            //Add the items to the view
            ViewHolder holder = (ViewHolder) mView.getTag();

            holder.textView.setText(selector.mLabel);
            // The arguments are left, top, right and bottom, so the icon sits above the label at
            // its own intrinsic size.
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, selector.mDrawable, null, null);

            return mView;
        } catch (Exception e) {
            ExceptionTracker.log(e);
            // On failure, such as a position outside the list, the exception is logged and null is
            // returned.
            return null;
        }
    }

    @Override
    public int getCount() {
        try {
            return whitelistApps.size();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return 0;
    }

    @Override
    public Object getItem(int mPosition) {
        try {
            return whitelistApps.get(mPosition);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return null;
    }

    @Override
    public long getItemId(int mPosition) {
        return mPosition;
    }

    private class ViewHolder {
        private final AppCompatTextView textView;

        ViewHolder(AppCompatTextView view) {
            textView = view;
        }
    }
}
