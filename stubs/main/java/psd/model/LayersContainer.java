// Stand-in (psd.*, the PSD reading library that BitmapEditor's BEWorker and ImageEditor's IEThread import and no
// registry serves): the document and each group hold their layers, bottom first.
package psd.model;

public interface LayersContainer<T> {
	int getLayersCount();

	T getLayer(int index);
}
