package neon.core.entity.cosmic.tools;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.List;

import com.android.dx.cf.direct.DirectClassFile;
import com.android.dx.cf.direct.StdAttributeFactory;
import com.android.dx.command.dexer.DxContext;
import com.android.dx.dex.DexOptions;
import com.android.dx.dex.cf.CfOptions;
import com.android.dx.dex.cf.CfTranslator;
import com.android.dx.dex.file.DexFile;

/**
 * Translates the generated class files with dx into the bytes of one classes.dex.
 */
public class DexClient
{
    public byte[] classesToDex(@NonNull List<CosmicClassContent> cosmicClassContentCollection)
            throws IOException
    {
        DxContext context = new DxContext();
        DexOptions dexOptions = new DexOptions();
        CfOptions cfOptions = new CfOptions();
        DexFile dexFile = new DexFile(dexOptions);

        for (CosmicClassContent cosmicClassContent : cosmicClassContentCollection)
        {
            byte[] bytes = cosmicClassContent.getBytes();
            // The path inside the archive must match the class name for the strict name check.
            DirectClassFile classFile = new DirectClassFile(bytes, cosmicClassContent.getQuotedFullClassName(), cfOptions.strictNameCheck);
            classFile.setAttributeFactory(StdAttributeFactory.THE_ONE);

            dexFile.add(CfTranslator.translate(context, classFile, bytes, cfOptions, dexOptions, dexFile));
        }

        return dexFile.toDex(null, false);
    }
}
