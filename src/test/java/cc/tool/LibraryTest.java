/*
 * Checks MsgDataCursorListAdapter by binding rows of a fixed three-row cursor into real layouts,
 * then reading back text, tags, colours and visibility. It also checks MyDragShadowBuilder's
 * shadow size. Each test builds its own adapter over the cursor from setUp and renders rows
 * through getView with the list as parent. The from arrays show the expected format: the first
 * entry names the columns for the row tag, and each later entry fills the view at the matching
 * place in to.
 */
package cc.tool;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import tw.com.pelmedor.tzmlapp.R;

/** MsgDataCursorListAdapter's rows and MyDragShadowBuilder. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    Activity context;
    ListView list;
    MatrixCursor cursor;

    @Before
    public void setUp() {
        // A fully set-up activity gives the inflated layouts their app theme and colours.
        context = Robolectric.buildActivity(Activity.class).setup().get();
        list = new ListView(context);
        // Columns a and b form the row tag, x, y and z feed the joining rules, When feeds the time
        // format and Amount feeds the colour.
        cursor = new MatrixCursor(new String[]{"a", "b", "x", "y", "z", "When", "Amount"});
        cursor.addRow(new Object[]{"5", "7", "X", "Y", "Y", "2026-03-04T05:06:07", "-12"});
        cursor.addRow(new Object[]{"6", "8", "X", "Y", "Z", "2026-03-04 17:18:19", "+3"});
        // The third row has an empty y and an empty When, for the empty-value cases.
        cursor.addRow(new Object[]{"9", "0", "X", "", "Z", "", "3"});
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Setting the adapter first gives getView a parent list, as in real use.
     */
    View row(MsgDataCursorListAdapter adapter, int position) {
        list.setAdapter(adapter);
        return adapter.getView(position, null, list);
    }

    @Test
    public void rowsFollowTheFromToRules() {
        // From the assertions: "No.|RECNO;=|x" joins literal text with the 1-based row number and
        // x. In "A|x;~B|y;C|z", equal y and z collapse to the bare value "AXY", different ones
        // show both prefixes "AX~BYCZ", and an empty y drops its part "AXCZ". "|When,Date,HH:mm"
        // reads a date with T or space before the time and shows HH:mm, or "" when empty. "GONE"
        // hides textView4.
        String[] from = {"a|b", "No.|RECNO;=|x", "A|x;~B|y;C|z", "|When,Date,HH:mm", "GONE"};
        int[] to = {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4};
        MsgDataCursorListAdapter adapter = new MsgDataCursorListAdapter(context, R.layout.talk, cursor, from, to);
        assertEquals(3, adapter.getCount());
        View first = row(adapter, 0);
        assertEquals("No.1=X", text(first, R.id.textView1));
        assertEquals("AXY", text(first, R.id.textView2));
        assertEquals("05:06", text(first, R.id.textView3));
        assertEquals(View.GONE, first.findViewById(R.id.textView4).getVisibility());
        // The tag joins the first entry's columns a and b with '|', as "5|7".
        assertEquals("5|7", first.findViewById(R.id.textView1).getTag());
        View second = row(adapter, 1);
        assertEquals("No.2=X", text(second, R.id.textView1));
        assertEquals("AX~BYCZ", text(second, R.id.textView2));
        assertEquals("17:18", text(second, R.id.textView3));
        View third = row(adapter, 2);
        assertEquals("AXCZ", text(third, R.id.textView2));
        assertEquals("", text(third, R.id.textView3));
    }

    @Test
    public void extensionColumnsColoursAndSelection() {
        // "|Amount" fills textView1, and "Ext|E.note" fills textView2 from the extension column
        // E.note.
        String[] from = {"a", "|Amount", "Ext|E.note"};
        int[] to = {R.id.textView1, R.id.textView2};
        MsgDataCursorListAdapter adapter = new MsgDataCursorListAdapter(context, R.layout.talk, cursor, from, to);
        HashMap<Integer, String> notes = new HashMap<>();
        notes.put(0, "n0");
        notes.put(1, "n1");
        notes.put(2, "n2");
        // Extension values are found by column name and then by row position, so row 0 reads "Ext"
        // plus "n0".
        adapter.ExtenCols.put("E.note", notes);
        // Colour is applied to textView1. Going by the rows, an Amount of -12 gives darkgreen, +3
        // gives red and unsigned 3 gives black.
        adapter.objColorIDs = new int[]{0, R.id.textView1};
        adapter.objLLIDs = new int[]{R.id.LLOther, R.id.LLMe};
        // Rows whose b equals "8", only the second one, show LLMe and hide LLOther; the other rows
        // do the reverse.
        adapter.LLChkFname = "b";
        adapter.LLChkVul = "8";
        View first = row(adapter, 0);
        assertEquals(context.getColor(R.color.darkgreen), ((TextView) first.findViewById(R.id.textView1)).getCurrentTextColor());
        assertEquals("Extn0", text(first, R.id.textView2));
        assertEquals(View.VISIBLE, first.findViewById(R.id.LLOther).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.LLMe).getVisibility());
        View second = row(adapter, 1);
        assertEquals(Color.RED, ((TextView) second.findViewById(R.id.textView1)).getCurrentTextColor());
        assertEquals(View.VISIBLE, second.findViewById(R.id.LLMe).getVisibility());
        assertEquals(context.getColor(R.color.black), ((TextView) row(adapter, 2).findViewById(R.id.textView1)).getCurrentTextColor());
    }

    @Test
    public void buttonsCarryTheRowIdAndFollowTheCheckColumn() {
        String[] from = {"a|b", "|x"};
        int[] to = {R.id.btnInput};
        MsgDataCursorListAdapter adapter = new MsgDataCursorListAdapter(context, R.layout.zxing, cursor, from, to);
        String[] clicked = {null};
        // With btnID set, clicks reach the plain listener, with the row tag "6|8" for row 1.
        adapter.btnID = R.id.btnInput;
        adapter.setOnButtonClickListener(v -> clicked[0] = (String) v.getTag());
        row(adapter, 1).findViewById(R.id.btnInput).performClick();
        assertEquals("6|8", clicked[0]);
        // With btnID cleared, objBtnIDs and BtnChkFname send clicks to the check listener; the
        // third row's empty y still leaves its button visible.
        adapter.btnID = 0;
        adapter.objBtnIDs = new int[]{R.id.btnInput, R.id.btnInput};
        adapter.BtnChkFname = "y";
        adapter.setOnChkButtonClickListener(v -> clicked[0] = "chk " + v.getTag());
        Button btn = row(adapter, 2).findViewById(R.id.btnInput);
        btn.performClick();
        assertEquals("chk 9|0", clicked[0]);
        assertEquals(View.VISIBLE, btn.getVisibility());
    }

    @Test
    public void dragShadowIsHalfSizeTouchedAtItsCentre() {
        // A 200×120 view gives a 100×60 shadow touched at 50,30, which is half the size, touched
        // at its centre.
        View v = new View(context);
        v.layout(0, 0, 200, 120);
        Point size = new Point();
        Point touch = new Point();
        new MyDragShadowBuilder(v).onProvideShadowMetrics(size, touch);
        assertEquals(new Point(100, 60), size);
        assertEquals(new Point(50, 30), touch);
    }
}
