/*
 * Declares a callback interface with one no-argument method, onListUpdated.
 */
package brasavik.partyfinder;

public interface IDataListener {
	public void onListUpdated();
}
