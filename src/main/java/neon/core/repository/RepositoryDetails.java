/*
 * Wraps the loaded details of one repository and answers which sub-repository a mapping name
 * points to. find loads the details through RepositoryDetailLoadRepository.
 */
package neon.core.repository;

import android.support.annotation.NonNull;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.repository.IRepositoryDetails;

import java.util.Collection;
import java.util.Iterator;

public class RepositoryDetails implements IRepositoryDetails {
   private final Collection<RepositoryDetail> _details;

   public RepositoryDetails(Collection<RepositoryDetail> details) {
      _details = details;
   }

   /**
    * Runs a database query on every call; nothing is cached here.
    */
   public static RepositoryDetails find(int repositoryId) throws Exception {
      RepositoryDetailLoadRepository repositoryDetailLoadRepository = new RepositoryDetailLoadRepository();
      RepositoryDetailLoadRepositoryParameter repositoryDetailLoadRepositoryParameter = new RepositoryDetailLoadRepositoryParameter(repositoryId);
      Collection<RepositoryDetail> repositoryDetailCollection = repositoryDetailLoadRepository.load(repositoryDetailLoadRepositoryParameter);
      RepositoryDetails repositoryDetails = new RepositoryDetails(repositoryDetailCollection);
      return repositoryDetails;
   }

   @NonNull
   @Override
   public RepositoryIdentity getSubRepositoryIdByMapping(String mapping) throws Exception {
      Integer subRepositoryId = null;
      Iterator<RepositoryDetail> iterator = _details.iterator();
      // Scanning stops at the first detail whose mapping equals the argument and whose
      // sub-repository id is non-null. The set's iteration order decides which one wins when
      // several match. Each detail's mapping must be non-null, since equals is called on it.
      while(subRepositoryId == null && iterator.hasNext()) {
         RepositoryDetail repositoryDetail = iterator.next();
         if(repositoryDetail.getMapping().equals(mapping)) {
            subRepositoryId = repositoryDetail.getSubRepositoryId();
         }
      }
      // No match fails with the translated message followed by the mapping, so the method never
      // returns null.
      if(subRepositoryId == null) {
         StringBuilder phrase = new StringBuilder(Dictionary.getInstance().translate("d093b7f1-073b-48bd-8039-daf133f6c5fd", "Nie odnaleziono repozytorium podrzędnego dla odwzorowania ", ContextType.Error));
         phrase.append(mapping);
         throw new LibraryException(phrase.toString());
      }
      return new RepositoryIdentity(subRepositoryId);
   }
}
