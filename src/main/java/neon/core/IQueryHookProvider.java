/*
 * Builds a QueryHook from one container data id, from a frame id with container data ids given as
 * a list or a set, or from a list of dynamic column properties; each form may throw
 * LibraryException.
 */
package neon.core;

import android.support.annotation.NonNull;

import zallatia.common.DynamicColumnProperties;
import zallatia.common.exception.LibraryException;

import java.util.List;
import java.util.Set;

public interface IQueryHookProvider {
    QueryHook getQueryHook(int containerDataId) throws LibraryException;

    QueryHook getQueryHook(int frameId, List<Integer> containerDataFilterList) throws LibraryException;

    QueryHook getQueryHook(int frameId, Set<Integer> containerDataFilterSet) throws LibraryException;

    QueryHook getQueryHook(@NonNull List<DynamicColumnProperties> frameDataList) throws LibraryException;
}
