/*
 * Callbacks the reporter adapters send to their host when the picked selection changes or is full.
 */
package fr.torrolix.reporter;

public interface ReporterAdapterListener {

    void onPickedChanged();
    void onPickedLimit();
}
