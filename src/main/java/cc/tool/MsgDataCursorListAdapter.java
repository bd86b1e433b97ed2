/*
 * Binds each row of a Cursor to a row view by reading a small spec language in the from array.
 * from[0] lists ID columns joined by '|', and each later entry from[i] gives the text for view
 * to[i-1]. getView moves the shared cursor to the row and builds each text from label|field pairs
 * separated by ';'. It may color the text by its leading sign and applies widths and font sizes.
 * It then tags views with the row's joined ID and toggles paired buttons and layouts by field
 * values. Callers set the public arrays and ExtenCols after construction; listeners are attached
 * only to rows drawn after they are set.
 */
package cc.tool;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tw.com.pelmedor.tzmlapp.R;

public class MsgDataCursorListAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public int layout;
    public Cursor data;
    public String[] from;
    public int[] to;
    public int btnID;
    public int[] width;
    public int[] FontSize;
    public int[] otherwidth;
    public int[] otherobj;
    public int[] objColorIDs;
    public int[] objBtnIDs; //for chk button
    public int[] objLLIDs; //for select button
    public String BtnChkFname; //for chk button
    public String LLChkFname; //for select button
    public String LLChkVul; //for select button
    private View.OnClickListener mOnButtonClick;
    private View.OnClickListener mOnChkButtonClick;
    /**
     * Keyed by a spec field token containing "E."; each inner map gives, by row position, the text
     * shown in place of a cursor column.
     */
    public HashMap<String, java.util.Map<Integer,String>> ExtenCols;
    Resources rs;

    /**
     * Constructor
     *
     * @param context The current context.
     * @param layout  The layout resource ID for a row
     */
    public MsgDataCursorListAdapter(Context context,
                                    int layout,
                                    Cursor data,
                                    final String[] from,
                                    final int[] to) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layout = layout;
        this.data = data;
        this.from = from;
        this.to = to;
        rs = context.getResources();
        // Starts empty, so every "E." token used in from needs a key here, with an entry for each
        // position drawn.
        ExtenCols = new HashMap<String, Map<Integer, String>>();
    }

    public void setOnButtonClickListener(final View.OnClickListener onClick) {
        mOnButtonClick = onClick;
    }
    public void setOnChkButtonClickListener(final View.OnClickListener onClick) {
        mOnChkButtonClick = onClick;
    }

    @Override
    public int getCount() {
        // The row count is read live from the cursor on every call.
        return data.getCount();
    }

    @Override
    public Object getItem(int i) {
        // Moves the shared cursor to row i and returns whether the move succeeded, not a row
        // object.
        return data.moveToPosition(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled view is reused as is, so only the properties set below are overwritten for
        // the new row.
        View v = convertView;

        if (v == null) {
            //inflate layout file
            v = inflater.inflate(layout, null);
        }

        //get data
        data.moveToPosition(position);
        // Starts at 1 because from[0] holds the ID columns; from[i] fills to[i-1], so to needs at
        // least from.length-1 entries.
        for (int i = 1; i < from.length; i++) {
            TextView tv = v.findViewById(to[i - 1]);
            // The literal entries GONE and INVISIBLE only hide the view and skip text building;
            // width and font size below still apply.
            if (from[i].equals("GONE")) {
                tv.setVisibility(View.GONE);
            } else if (from[i].equals("INVISIBLE")) {
                tv.setVisibility(View.INVISIBLE);
            } else {
                StringBuilder MsgStr = new StringBuilder("");
                String[] schar = from[i].split("\\;");
                // Any '~' in the entry switches to compare mode, which uses exactly the first
                // three ';' parts.
                if (from[i].indexOf("~") >= 0) {
                    //format: label|field;label|field;label|field
                    //both values of the last two fields are shown only when they differ
                    String[] otherchar = schar[0].split("\\|");
                    MsgStr.append(otherchar[0] + fmod.GetDataVal(data, otherchar[1]));
                    String[] firstchar = schar[1].split("\\|");
                    String[] secondchar = schar[2].split("\\|");
                    String GetField = fmod.GetDataVal(data, firstchar[1]);
                    String GetField2 = fmod.GetDataVal(data, secondchar[1]);
                    // With values 5 and 5 the text is firstLabel-part value plus 5; with 5 and 7
                    // it is label1 5 label2 7; with empty and 7 it is label2 7.
                    if (GetField.equals(GetField2) || (GetField.length() == 0) || (GetField2.length() == 0)) {
                        if (GetField.length() != 0) MsgStr.append(GetField);
                        else if (GetField2.length() != 0) MsgStr.append(secondchar[0] + GetField2);
                    } else {
                        MsgStr.append(firstchar[0] + GetField + secondchar[0] + GetField2); //not equal
                    }
                } else {
                    // Parts without a '|' are skipped.
                    for (int j = 0; j < schar.length; j++) {
                        String[] otherchar = schar[j].split("\\|");
                        if (otherchar.length > 1) {
                            // RECNO shows the 1-based row number.
                            if (otherchar[1].equals("RECNO"))
                                MsgStr.append(otherchar[0] + (position + 1));
                            else if (otherchar[1].indexOf("E.") >= 0) {
                                MsgStr.append(otherchar[0] + ExtenCols.get(otherchar[1]).get(position));
                            } else if (otherchar[1].indexOf(":") >= 0) {
                                //field,Date,format
                                String[] chchar = otherchar[1].split("\\,");
                                String GetField = fmod.GetDataVal(data, chchar[0]).trim();
                                if (chchar[1].equals("Date")) {
                                    // Replacing the 'T' separator with a space lets the value
                                    // parse with the yyyy-MM-dd HH:mm:ss pattern.
                                    GetField = GetField.replace("T"," ");
                                    Date date = fmod.CDate(GetField, "yyyy-MM-dd HH:mm:ss");
                                    MsgStr.append(otherchar[0] + fmod.getDateTime(date, chchar[2]));
                                }
                            } else
                                MsgStr.append(otherchar[0] + fmod.GetDataVal(data, otherchar[1]));
                        }
                    }
                }

                tv.setText(MsgStr.toString());
                //set text color

                if (objColorIDs != null)
                    for (int j = 0; j < objColorIDs.length; j++) {
                        // Zero entries are ignored and -1 matches every text view. A leading '-'
                        // gives dark green, a leading '+' red, and anything else black.
                        if (objColorIDs[j] != 0) {
                            if ((objColorIDs[j] == to[i - 1]) || (objColorIDs[j] == -1)) {
                                if (MsgStr.indexOf("-") == 0) {
                                    tv.setTextColor(rs.getColor(R.color.darkgreen));
                                } else if (MsgStr.indexOf("+") == 0) {
                                    tv.setTextColor(Color.RED);
                                } else
                                    tv.setTextColor(rs.getColor(R.color.black));
                            }
                        }
                    }
            } //end else
            // Zero in width or FontSize means leave that view unchanged; both arrays are indexed
            // like to.
            if ((width != null) && (width[i - 1] != 0)) {
                tv.getLayoutParams().width = width[i - 1];
            }
            if ((FontSize != null) && (FontSize[i - 1] != 0)) {
                tv.setTextSize(FontSize[i - 1]);
            }
        }

        if (otherwidth != null) {
            for (int i = 0; i < otherwidth.length; i++) {
                // otherobj is paired with otherwidth by index, so it must be at least as long.
                View sep = v.findViewById(otherobj[i]);
                sep.getLayoutParams().width = otherwidth[i];
            }
        }
        //set ID to the first field
        TextView tvID = v.findViewById(to[0]);
        String IDs = from[0];
        // With from[0] "a|b" and values 3 and 7, the tag becomes "3|7".
        String[] idcols = IDs.split("\\|");
        StringBuilder id = new StringBuilder("");
        for (String idcol : idcols)
            id.append(fmod.GetDataVal(data, idcol) + "|");
        // Drops the trailing separator; split always yields at least one column, so the builder is
        // never empty here.
        id.delete(id.length() - 1, id.length());
        tvID.setTag(id.toString());

        //add button
        if (btnID != 0) {
            Button btn = v.findViewById(btnID);
            btn.setOnClickListener(mOnButtonClick);
            // The tag lets the shared click listener tell which row was pressed.
            btn.setTag(id.toString());
        }

        //check buttons
        if (objBtnIDs != null && BtnChkFname != null) {
            // objBtnIDs needs two entries; both buttons share one listener and the row tag.
            Button btn = v.findViewById(objBtnIDs[0]);
            btn.setOnClickListener(mOnChkButtonClick);
            btn.setTag(id.toString());
            Button btn1 = v.findViewById(objBtnIDs[1]);
            btn1.setOnClickListener(mOnChkButtonClick);
            btn1.setTag(id.toString());
            // An empty BtnChkFname value shows the second button; any other value shows the first.
            if (fmod.GetDataVal(data, BtnChkFname).length() == 0) {
                btn.setVisibility(View.GONE);
                btn1.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.VISIBLE);
                btn1.setVisibility(View.GONE);
            }
        }

        //check button for select
        if (objLLIDs != null && LLChkFname != null) {
            LinearLayout ll0 = v.findViewById(objLLIDs[0]);
            LinearLayout ll1 = v.findViewById(objLLIDs[1]);
            // A value equal to LLChkVul shows the second layout and hides the first.
            if (fmod.GetDataVal(data, LLChkFname).equals(LLChkVul)) {
                ll0.setVisibility(View.GONE);
                ll1.setVisibility(View.VISIBLE);
            } else {
                ll0.setVisibility(View.VISIBLE);
                ll1.setVisibility(View.GONE);
            }
        }
        return v;
    }

}
