package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * Persisted wallet entry, keyed by the entry name (for example "smtp.password"). It is only
 * read here; the file based wallet is util.TFAWallet.
 */
@Entity
public class TFAWallet {

	@PrimaryKey
	private String walletKey;

	private String walletPass;

	private TFAWallet() {
	}

	public String getWalletPass() {
		return walletPass;
	}
}
