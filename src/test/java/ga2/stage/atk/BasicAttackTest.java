package ga2.stage.atk;

import static org.junit.Assert.*;

import ga2.data.AmpedExternalizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import raldelin.io.Externalizer;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;

public class BasicAttackTest {
	@Test
	public void aSizeSetThroughTheParamIsTheSizeTheAttackCarries() throws Exception {
		AttackParam ap = new BasicAttack(0.3f, 100, 1f);
		ap.size(0.5f);
		// packed as an action script packs its attacks, then read back as the stage reads them
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ExternalizerOutputStream eos = new ExternalizerOutputStream(baos, false);
		eos.writeObject(ap);
		eos.close();
		BasicAttack read = (BasicAttack)new ExternalizerInputStream(new ByteArrayInputStream(baos.toByteArray()), false).readObject();
		assertEquals(0.5f, read.size, 0.001f);
	}
}
