/*
 * Immutable entity element holding one repository detail row: the mapping name, the detail's own
 * id, the owning repository and the sub-repository it points to. Equality and hashing combine the
 * base element's values with the detail id.
 */
package neon.core.repository;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;

import neon.core.entity.EntityType;

public class RepositoryDetail extends EntityElement {
   /**
    * Shared by all instances, so every detail reports the same entity type.
    */
   private static final Entity _entity = new Entity(EntityType.RepositoryDetail.getValue());
   private final String _mapping;
   private final Integer _repositoryDetailId;
   private final Integer _repositoryId;
   private final Integer _subRepositoryId;

   public RepositoryDetail(Integer repositoryDetailId, Integer repositoryId, String mapping,
                    Integer subRepositoryId) {
      // Every instance starts in the New state, including those built from loaded rows.
      super(EntityState.New, _entity);
      _mapping = mapping;
      _repositoryDetailId = repositoryDetailId;
      _repositoryId = repositoryId;
      _subRepositoryId = subRepositoryId;
   }

   /**
    * Equal only for the same runtime class, equal base element and equal detail id.
    * _repositoryDetailId must be non-null whenever instances are compared or hashed.
    */
   @Override
   public boolean equals(Object o) {
      boolean equal = false;
      if(this == o) {
         equal = true;
      } else if(o != null && getClass() == o.getClass()) {
         if(super.equals(o)) {
            RepositoryDetail that = (RepositoryDetail) o;
            equal = _repositoryDetailId.equals(that._repositoryDetailId);
         }
      }
      return equal;
   }

   public String getMapping() {
      return _mapping;
   }

   public Integer getRepositoryDetailId() {
      return _repositoryDetailId;
   }

   public Integer getRepositoryId() {
      return _repositoryId;
   }

   public Integer getSubRepositoryId() {
      return _subRepositoryId;
   }

   @Override
   public int hashCode() {
      // Mixes the detail id into the base hash with factor 31, which keeps hashCode consistent
      // with equals.
      int result = super.hashCode();
      return result * 31 + _repositoryDetailId.hashCode();
   }
}
