package mobile.touch.domain;

import zallatia.common.entity.Entity;

import neon.core.entity.cosmic.CosmicEntityElement;

public class TouchCosmicEntityElement extends TouchPersistanceEntityElement implements CosmicEntityElement
{
	public TouchCosmicEntityElement(int entityId)
	{
		// Creates a new Entity for this id rather than reusing the shared EntityType instance.
		super(new Entity(entityId), null);
	}
	
	// Advised by TouchEntityElementAspect (entity operations may replace this body)
	@Override
	public void afterCreation() throws Exception
	{
		super.afterCreation();
		
		// Runs after super.afterCreation, so purpose id 1 is the last value set here.
		this.setEntityPurposeId(1);
	}
}
