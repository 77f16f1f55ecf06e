/*
 * Opens the publication screen for a language change. The language id and a publication id are
 * written into an EntityData on the Replication entity. The data is registered as container data
 * under the Publication container, and that container's activity is then started.
 */
package neon.core.synchronize;

import android.content.Context;
import android.util.Pair;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.controls.IApplication;

import java.util.ArrayList;
import java.util.List;

import neon.core.StaticContainer;
import neon.core.entity.EntityType;

public class PublicationService
{
	private final Context _context;

	public PublicationService(Context context)
	{
		this._context = context;
	}

	public void showLanguagePublication(Integer languageId)
	{
		List<Pair<String, Object>> publicationData = new ArrayList<>();

		Pair<String, Object> languageParam = new Pair<>("LanguageId", languageId);
		publicationData.add(languageParam);

		showPublicationWindow(PublicationType.LanguageChange.getValue(), publicationData);
	}

	private void showPublicationWindow(int publicationId, List<Pair<String, Object>> publicationData)
	{
		// The application context must implement IApplication, otherwise this cast throws
		// ClassCastException.
		IApplication app = (IApplication) _context.getApplicationContext();
		int containerId = StaticContainer.Publication.getValue();
		EntityData entityData = new EntityData();
		Entity entity = EntityType.Replication.getEntity();
		// PublicationId is written first, followed by each parameter in list order, all on the
		// same Replication entity.
		entityData.setValue(entity, "PublicationId", publicationId);

		for(Pair<String, Object> parameter : publicationData)
		{
			entityData.setValue(entity, parameter.first, parameter.second);
		}

		// Container data is added before the activity starts.
		app.addContainerData(containerId, entityData);
		app.startActivity(containerId, null, false);
	}
}
