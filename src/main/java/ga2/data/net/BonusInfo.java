/*
 * Serializes bonus values compactly: star, score and win bonuses travel as one byte each in units
 * of ten, and skill as a plain byte.
 */
package ga2.data.net;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/*
 * ボーナス情報
 */
public class BonusInfo implements Externalizable {

    public int bonusStar;
    public int bonusScore;
    public int bonusWin;
    public int bonusSkill;

    /**
     * Division truncates, so a bonusStar of 25 is sent as 2 and read back as 20.
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
	// スター・スコア・勝利ボーナスは10単位で送信
	out.writeByte(bonusStar / 10);
	out.writeByte(bonusScore / 10);
	out.writeByte(bonusWin / 10);
	out.writeByte(bonusSkill);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
	bonusStar = in.readByte() * 10;
	bonusScore = in.readByte() * 10;
	bonusWin = in.readByte() * 10;
	bonusSkill = in.readByte();
    }
}
