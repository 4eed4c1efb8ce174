package oracle.rat.tfa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecurityTest
{
	@Test
	public void shellMetacharactersAreRefusedAndPlainPathsPass()
	{
		assertTrue(Security.hasInValidChars("-for:2024-03-05;rm -rf /"));
		assertTrue(Security.hasInValidChars("/u01/app|cat"));
		assertFalse(Security.hasInValidChars("/u01/app/oracle/diag/rdbms/orcl/orcl1/trace"));
		// file names are masked on the same rule, and a plain name is left alone
		assertEquals("a.SEMICOLON.b.PIPE.c", Utilities.maskSplChars("a;b|c"));
		assertEquals("/u01/app/alert_orcl1.log", Utilities.maskSplChars("/u01/app/alert_orcl1.log"));
	}
}
