/*
 * Shows one tag's position, BPM and beat as an editable row in the tag list. Any field's action
 * event writes all three parsed values back into the shared tag. The panel then asks the owning
 * KDJTrackMarker to re-sort the rows and repaint the canvas. Rows compare by their tags, which is
 * what lets sortTagList sort tags and rows in the same order.
 */
package tool.kdj;

import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.event.ActionEvent;

public class TagPanel extends Container implements Comparable {
    KDJTrackMarker tm;
    KDJInfo.Tag tag;
    BasicTextField pos;
    BasicTextField bpm;
    BasicTextField beat;
    FlatButton play;
    
    public TagPanel(
        KDJTrackMarker m, KDJInfo.Tag t
    ){
        super();
        tm = m;
        tag = t;
        
        pos = new BasicTextField();
        pos.setRect(24, 4, 96, 16);
        add(pos);
        
        bpm = new BasicTextField();
        bpm.setRect(136, 4, 56, 16);
        add(bpm);
        
        beat = new BasicTextField();
        beat.setRect(208, 4, 56, 16);
        add(beat);
        
        play = new FlatButton("PLAY");
        play.setRect(280, 2, 48, 18);
        add(play);
        
        updateData();
        pos.addActionListener(this);
        bpm.addActionListener(this);
        beat.addActionListener(this);
    }
    
    void updateData(){
        pos.setText(Integer.toString(tag.pos));
        bpm.setText(Float.toString(tag.bpm));
        beat.setText(Integer.toString(tag.beat));
    }
    
    @Override
    public int compareTo(Object o){
        TagPanel t = (TagPanel)o;
        return tag.compareTo(t.tag);
    }

    @Override
    public void actionPerformed(ActionEvent e){
        synchronized(KWTManager.PAINT_LOCK){
            // Each field is parsed on its own, so an unparsable field keeps its old value while
            // the others still apply.
            try { tag.pos  = Integer.parseInt(pos.getText());   } catch(Exception ee){}
            try { tag.bpm  = Float.parseFloat(bpm.getText());   } catch(Exception ee){}
            try { tag.beat = Integer.parseInt(beat.getText());  } catch(Exception ee){}
            tm.sortTagList();
            tm.canvas.repaint();
            // Rewrites the fields with the values the tag now holds, which replaces any rejected
            // text.
            updateData();
        }
    }
    
    
}
