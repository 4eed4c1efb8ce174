package oracle.rat.tfa.receiver;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Set operations on copies, so the arguments are left unchanged.
 */
public class SetOps {

	/**
	 * The elements of a that are not in b, in the iteration order of a.
	 */
	public static <T> Set<T> difference(Set<T> a, Set<T> b) {
		Set<T> result = new LinkedHashSet<T>(a);
		result.removeAll(b);
		return result;
	}
}
