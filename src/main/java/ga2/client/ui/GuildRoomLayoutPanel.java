/*
 * Builds a scrollable list of the guild room's layout slots, one row per slot, each with a combo
 * box of the guild's owned goods of that slot's type. setUserData fills the list and snapshots the
 * guild's stored layout. The combo handler uses the connector set by setStageConnector. Each combo
 * change sends a matching event to the server, packing the slot index and goods choice into one
 * int. On closing, if the stage's current layout differs from the snapshot, it is uploaded with
 * the "set_guildlayout" command and user data is refreshed from the reply.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.GuildData;
import ga2.data.GuildSetting;
import ga2.data.UserData;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.event.MatchingEvent;

import java.util.Arrays;

import raldelin.geom.Vector2D;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;

// ギルドルームレイアウトシート
public class GuildRoomLayoutPanel extends Container implements StageMenuHandler.Menu {

    /**
     * Struct that supplies this panel's layout and also the library holding the row panel template
     * used by each LayoutItem.
     */
    KWTStruct srt;

    GuildData data;
    GuildData.Stage st;
    GuildSetting gset;
    UserData ud;
    StageConnector con;
    ScrollPane scroll;
    LayoutList layoutlist;
    /**
     * Copy of the guild's room layout taken in setUserData, or null if the guild has none; closing
     * compares it with the stage layout.
     */
    short[] backup;

    public GuildRoomLayoutPanel() {
        srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/menu_guildlayout2.kwt");
        setStruct(srt);
        bnd.set(srt.bnd);

        scroll = (ScrollPane) findNamedComponent("scroll",this);
        layoutlist = new LayoutList();
        scroll.setContent(layoutlist);

        gset = GameSetting.getSetting().guild;
    }

    public void setStageConnector(StageConnector c) {
        con = c;
        // The stage's data source must be a GuildData.Stage, or the cast throws.
        st = (GuildData.Stage) c.getStage().getStageDataSource();
    }

    public void setUserData(UserData d) {
        ud = d;
        GetAmped2 amped = GetAmped2.getAmped2();
        data = amped.getGuildData(d.info.guild);
        // Cloned so that later writes into data.roomlayout cannot change the snapshot that closing
        // compares against.
        backup = (data.roomlayout == null ? null : (short[]) data.roomlayout.clone());
        // Runs after data is set, because updateList reads the guild room from it.
        layoutlist.updateList();
    }

    public void showing() {
    }

    public void closing() throws Exception {
        GetAmped2 amped = GetAmped2.getAmped2();
        if (amped != null) {
            // Arrays.equals counts two nulls as equal and a null against an array as different, so
            // an upload happens only when content or presence changed; st must already be set by
            // setStageConnector.
            if (Arrays.equals(backup, st.layout) == false) {
                try {
                    amped.updateUserData(amped.command("set_guildlayout", st.layout));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class LayoutList extends Container {

        ContainerData mcd;
        /**
         * Number of rows added since the last clear; it gives both each new row's y position and
         * the preferred height.
         */
        int curs;

        LayoutList() {
            mcd = srt.getLibrary().getPanel("e:listitem");
            setRect(0, 0, 1000, 100);
        }

        public void clear() {
            super.clear();
            curs = 0;
        }

        LayoutItem addLayout(GuildSetting.Layout lo) {
            LayoutItem li = new LayoutItem(mcd);
            li.setLayout(curs, lo);
            // Rows stack below a 2-pixel top margin, e.g. with a 30-pixel template height the
            // third row (curs 2) sits at y = 62.
            li.p.y = 2 + curs * mcd.bnd.h;
            li.updateMatrix();
            add(li);
            curs++;
            return li;
        }

        void updateList() {
            // Rebuilt under the paint lock so a repaint never sees a half-filled list.
            synchronized (KWTManager.PAINT_LOCK) {
                clear();
                GuildSetting.Room r = data.getGuildRoom();
                for (int l = 0; l < r.layout.length; l++) {
                    addLayout(r.layout[l]);
                }
                revalidate();
            }
        }

        @Override
        public Vector2D getPreferredSize(Vector2D buf) {
            buf.x = bnd.w;
            // Height is rows times template height plus 4, e.g. 5 rows of 30 give 154.
            buf.y = curs * mcd.bnd.h + 4;
            return buf;
        }
    }

    class LayoutItem extends Container {

        int i;
        GuildSetting.Layout lo;
        GuildSetting.Goods[] goods;
        TextFigure idx;
        TextFigure place;
        ComboBox choice;

        LayoutItem(ContainerData cd) {
            setContainerData(cd, srt.getLibrary());
            bnd.set(cd.bnd);
            idx = (TextFigure) findNamedFigure("idx", this);
            place = (TextFigure) findNamedFigure("place", this);
            choice = (ComboBox) findNamedComponent("choice", this);
            choice.addActionListener(this);
            setControlPosOffset(2, 0);
        }

        void setLayout(int index, GuildSetting.Layout layout) {
            lo = layout;
            i = index;
            // Shown one-based while i stays zero-based for the server event.
            idx.setText("" + (index + 1));
            place.setText(layout.name);

            goods = data.getOwnGoods(layout.type);
            // The "none" entry is always index 0, so real goods start at index 1; actionPerformed
            // relies on this.
            choice.addItem(GameSetting.getSetting().getLocalText("$guildroom.item.non"));
            choice.addItems(goods);

            // A negative result means no goods are assigned to this slot; otherwise it indexes the
            // global gset.goods table.
            int g = data.getRoomLayoutGoods(i);
            if (g >= 0) {
                choice.setSelectedItem(gset.goods[g]);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            if (src == choice) {
                int si = choice.getSelectedIndex();
                // Low 7 bits hold the slot index, and bits from 7 up hold the goods table index
                // plus one, so 0 there means none; e.g. slot 3 with goods at table index 4 gives 3
                // | (5 << 7) = 643. Slot indexes must stay below 128 to avoid overlapping the
                // goods bits.
                int lo = i;
                if (si != 0) {
                    GuildSetting.Goods g = (GuildSetting.Goods) choice.getItemAt(si);
                    lo |= ((gset.goodsIndexOf(g) + 1) << 7);
                }
                // The choice is only sent as event 81 with the player's ID; nothing is stored
                // locally here.
                con.sendToServer(MatchingEvent.create_3(con.getPlayer().getID(), 81, lo));
            }
        }
    }
}
