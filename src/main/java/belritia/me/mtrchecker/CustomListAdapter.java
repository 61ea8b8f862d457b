/*
 * Renders each list row as a text label beside an image, and restyles rows whose route entry is
 * -1. Three parallel lists supply the row text, the image resource and the route marker, and all
 * three are read at the same position.
 */
package belritia.me.mtrchecker;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CustomListAdapter extends ArrayAdapter<String> {

    private Activity context;
    private List<String> objects;
    /**
     * imageId and routeIntArr need at least as many entries as objects, because getView indexes
     * all three lists with the same position.
     */
    private List<Integer> imageId;
    private List<Integer> routeIntArr;

    public CustomListAdapter(Activity context, int resource, List<String> objects, List<Integer> imageId, List<Integer> routeIntArr){
        super(context, resource, objects);

        this.context = context;
        this.objects = objects;
        this.imageId = imageId;
        this.routeIntArr = routeIntArr;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.list_single, null, true);

        TextView txtTitle = rowView.findViewById(R.id.txt);
        txtTitle.setText(objects.get(position));
        // A route of -1 marks a transfer hint row
        if(routeIntArr.get(position) == -1) {
            // Hint rows get 15dp text, zero padding and the transferHint colour; every other row
            // keeps whatever the list_single layout defines.
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            txtTitle.setPadding(0,0,0,0);
            txtTitle.setTextColor(context.getResources().getColor(R.color.transferHint));
        }

        ImageView imageView = rowView.findViewById(R.id.img);
        imageView.setImageResource(imageId.get(position));

        return rowView;
    }
}
