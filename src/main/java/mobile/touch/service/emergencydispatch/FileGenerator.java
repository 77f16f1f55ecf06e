/*
 * Renders a text template, fetched from a repository for a given entity, into a file on disk.
 * generateFile builds the file name from a bracketed name template and parses the content template
 * into a tree of FileElement nodes with findFileElements. createFileEntry then walks that tree,
 * loading a data source per context block and emitting the block body once per row with ##column##
 * tokens replaced. Nested blocks are rendered once per parent row, with the parent row's columns
 * fed into the child query parameters. Parsing must run before rendering, because rendering relies
 * on the tree and on parent bodies having had their child bodies cut out.
 */
package mobile.touch.service.emergencydispatch;

import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.ExternalFileManager;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.DataSource;
import zallatia.repository.IBaseRepository;
import zallatia.repository.IDataRepository;
import zallatia.repository.IXmlOrTextRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.emergencydispatch.FileGeneratorContainer;
import mobile.touch.repository.RepositoryFactory;

import neon.core.component.DataSourceProvider;
import neon.core.repository.RepositoryQueryInfo;
import neon.core.repository.RepositoryQueryParameter;

public class FileGenerator
{
  /**
   * Context blocks are delimited by a line holding -##context:name##- and a line holding
   * -##endContext:name##-; the names must match for the end tag to be found.
   */
  private static final String BeginContextPrefix = "-##context:";
  private static final String ContextTagSufix = "##-";
  private static final String EndContextPrefix = "-##endContext:";
  /**
   * File name parameters are written as [column], e.g. [Code].
   */
  private static final String FileNameTemplateParameterPrefix = "[";
  private static final String FileNameTemplateParameterSufix = "]";


  public static final char NewLineChar = '\n';

  /**
   * volatile so the double-checked locking in getInstance publishes a fully built instance.
   */
  private static volatile FileGenerator _instance;

  /**
   * With MULTILINE, each match is the whole line containing a begin tag, not just the tag itself.
   */
  private static final Pattern BeginContextPattern = Pattern.compile("^.*-##context:(.*?)##-.*$", Pattern.MULTILINE);
  /**
   * Non-greedy, so ##A##;##B## yields the two tokens ##A## and ##B## rather than one match
   * spanning both.
   */
  private static final Pattern ParametersPattern = Pattern.compile("##(.*?)##");
  private static final Pattern FileNameTemplateParametersPattern = Pattern.compile("\\[(.*?)\\]");

  private FileGenerator()
  {
  }

  /**
   * Lazily creates the single instance; the second null check inside the lock stops two threads
   * that both passed the first check from each creating one.
   */
  public static FileGenerator getInstance()
  {
    if (_instance == null)
    {
      synchronized (FileGenerator.class)
      {
        if (_instance == null)
          _instance = new FileGenerator();
      }
    }
    return _instance;
  }


  /**
   *
   * Metoda generuje plik uzywajac wzorca i encji przekazanych w parametrach. Encja uzywana jest jako kontekst
   * repozytorium i zrodel danych (dla wzorca).
   * @return Wygenerowany plik.
   * @param fileGeneratorContainer - Wzorzec.
   * @param entityData - Encja.
   */
  File generateFile(FileGeneratorContainer fileGeneratorContainer, EntityData entityData) throws Exception
  {
    File file = null;

    RepositoryIdentity repositoryId = new RepositoryIdentity(fileGeneratorContainer.getRepositoryId().intValue());

    IXmlOrTextRepository xmlOrTextRepository = RepositoryFactory.getInstance().getXmlOrTextRepository(repositoryId);
    String fileContentTemplate = xmlOrTextRepository.getResult(entityData);

    // A null or empty template skips all writing, and the method then returns null.
    if (fileContentTemplate != null && !fileContentTemplate.isEmpty())
    {
      String fileName = createFileName(fileGeneratorContainer.getNameTemplate(), entityData, xmlOrTextRepository);

      // The file goes into an emergency dispatch directory keyed by the container's base id, named
      // as the resolved name template with the container's extension appended verbatim.
      File ediDirectory = ExternalFileManager.getInstance().getEmergencyDispatchDirectory(fileGeneratorContainer.getContainerBaseId().toString());

      StringBuilder fileNameSB = new StringBuilder(fileName);
      fileNameSB.append(fileGeneratorContainer.getExtension());

      file = new File(ediDirectory, fileNameSB.toString());
      // Opening the stream creates or truncates the file, so an existing file of the same name is
      // overwritten.
      FileOutputStream fileOutputStream = new FileOutputStream(file);

      if (!file.exists())
        file.createNewFile();

      try
      {
        // The root node has no mapping and holds the whole template; findFileElements attaches the
        // top-level context blocks to it.
        FileElement topFileElement = new FileElement(null, fileContentTemplate);

        findFileElements(fileContentTemplate, topFileElement);

        StringBuffer fileContent = new StringBuffer();

        String fileContentTemplateTmp = new String(fileContentTemplate);

        // The returned text is whatever follows the last top-level block, and it is appended after
        // the rendered blocks.
        fileContentTemplateTmp = createFileEntry(entityData, xmlOrTextRepository, topFileElement, fileContent, fileContentTemplateTmp,
            null);

        fileContent.append(fileContentTemplateTmp);

        // getBytes() with no argument encodes with the platform default charset.
        byte[] fileText = fileContent.toString().getBytes();

        fileOutputStream.write(fileText);
        fileOutputStream.flush();
      }
      catch (Exception exception)
      {
        // Errors here are handled and rethrown, so a partial file is not returned as a result.
        ExceptionHandler.handleException(exception);
        throw exception;
      }
      finally
      {
        // Closing in finally releases the stream whether writing succeeded or threw.
        fileOutputStream.close();
      }
    }

    return file;
  }

  private String createFileName(String nameTemplate, EntityData entityData, IXmlOrTextRepository xmlOrTextRepository) throws Exception
  {
    // Name values come from the first row of the sub-repository mapped as fileInfo, so that source
    // must return at least one row.
    RepositoryIdentity repositoryId = xmlOrTextRepository.getSubRepositoryIdByMapping("fileInfo");

    DataSource dataSource = new DataSource(repositoryId, 0, DataSourceProvider.getInstance());
    dataSource.setContextData(entityData);
    dataSource.load();

    DataRow dataRow = dataSource.getDataRowCollection().get(0);

    String fileName = nameTemplate;

    Matcher matcher = FileNameTemplateParametersPattern.matcher(nameTemplate);

    // Each [column] token is replaced with that column's value, or with empty text when the value
    // is null; a token naming an unknown column stays as written. For example, [Code]_out with
    // Code = AB12 becomes AB12_out.
    while (matcher.find())
    {
      String groupFound = matcher.group();

      String columnName = groupFound.replace(FileNameTemplateParameterPrefix, "").replace(FileNameTemplateParameterSufix, "");

      int columnId = dataRow.getColumnId(columnName);

      if (columnId != -1)
      {
        String value = dataRow.getValueAsString(columnId);
        fileName = fileName.replace(groupFound, value == null ? "" : value);
      }
    }

    return fileName;
  }

  /**
   * Renders the children of fileElement into fileContent and returns the part of
   * fileContentTemplate left after the last child's end-tag line, so the caller can append it.
   * Trace: for Header\n-##context:items##-\n##Name##;##Qty##\n-##endContext:items##-\nFooter with
   * rows Apple/3 and Pear/5, the output is Header\nApple;3Pear;5 and Footer is returned. The rows
   * are joined directly because findFileElements dropped the body's final newline.
   */
  private String createFileEntry(EntityData entityData, IBaseRepository baseRepository, FileElement fileElement, StringBuffer fileContent,
      String fileContentTemplate, DataRow contextDataRow) throws Exception
  {
    if (fileElement.hasItems())
    {
      for (FileElement childFileElement : fileElement.getItems())
      {
        String childMapping = childFileElement.getMapping();

        // Cutting back to the last newline drops the begin tag's whole line, including any text in
        // front of the tag on that line.
        String firstPartOfFileContentTemplate = fileContentTemplate.substring(0, fileContentTemplate.indexOf(getBeginContextTag(
            childMapping)));
        firstPartOfFileContentTemplate = firstPartOfFileContentTemplate.substring(0, firstPartOfFileContentTemplate
            .lastIndexOf(NewLineChar) + 1);

        // Everything up to and including the end tag's line is then removed, so the next child and
        // the final return see only the text that follows.
        fileContentTemplate = fileContentTemplate.replace(fileContentTemplate.substring(0, fileContentTemplate.indexOf(NewLineChar,
            fileContentTemplate.indexOf(getEndContextTag(childMapping)))
            + 1), "");

        fileContent.append(firstPartOfFileContentTemplate);

        RepositoryIdentity childRepositoryId;

        // At the top level the repository is the template repository; in nested calls it is the
        // parent block's data repository, so each child is resolved relative to its parent.
        if (baseRepository instanceof IXmlOrTextRepository)
          childRepositoryId = ((IXmlOrTextRepository) baseRepository).getSubRepositoryIdByMapping(childMapping);
        else if (baseRepository instanceof IDataRepository)
          childRepositoryId = ((IDataRepository) baseRepository).getSubRepositoryIdByMapping(childMapping);
        else
          throw new LibraryException("Nieprawidłowy typ repozytorium: " + baseRepository.getClass().getSimpleName());

        DataSource dataSource = new DataSource(childRepositoryId, 0, DataSourceProvider.getInstance());

        EntityData entityDataTmp = entityData;

        // For nested blocks, a copy of the entity context receives every child query parameter
        // whose entity mapping is a column of the parent row, which links the child query to that
        // row.
        if (contextDataRow != null)
        {
          entityDataTmp = new EntityData();
          entityDataTmp.merge(entityData);

          for (RepositoryQueryParameter parameter : RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
              .getQueryInfo(childRepositoryId.getId()).getParameters())
          {
            String parameterMapping = parameter.getEntityMapping();
            int columnIndex = contextDataRow.getColumnId(parameterMapping);

            if (columnIndex != -1)
            {
              EntityType contextEntityType = EntityType.getType(parameter.getEntityId());

              entityDataTmp.setValue(contextEntityType.getEntity(), parameterMapping, contextDataRow.getValueAsObject(columnIndex));
            }
          }
        }

        dataSource.setContextData(entityDataTmp);
        dataSource.load();

        DataRowCollection dataRowCollection = dataSource.getDataRowCollection();

        Collection<String> parameters = childFileElement.getParameters();

        // Tokens are mapped to column indexes once per block; a token with no matching column is
        // left untouched in the output.
        Map<String, Integer> paramIndexes = new HashMap<>(parameters.size());

        for (String parameter : parameters)
        {
          String normParameter = parameter.replace("##", "");

          int index = dataRowCollection.getColumnIndex(normParameter);

          if (index != -1)
            paramIndexes.put(parameter, index);
        }

        IDataRepository dataRepository = RepositoryFactory.getInstance().getDataRepository(childRepositoryId);

        for (DataRow dataRow : dataRowCollection)
        {
          // Each row starts from the child's stored body, from which grandchild bodies were
          // already cut, so substitution touches only this level's tokens.
          String fileEntryContentTemplate = childFileElement.getEntry();

          for (Map.Entry<String, Integer> entry : paramIndexes.entrySet())
          {
            String value = dataRow.getValueAsString(entry.getValue());

            fileEntryContentTemplate = fileEntryContentTemplate.replace(entry.getKey(), value == null ? "" : value);
          }

          // The recursive call receives entityData rather than the enriched copy, so each nesting
          // level builds its context from its own parent row only.
          fileEntryContentTemplate = createFileEntry(entityData, dataRepository, childFileElement, fileContent, fileEntryContentTemplate,
              dataRow);

          fileContent.append(fileEntryContentTemplate);
        }
      }
    }

    return fileContentTemplate;
  }

  /**
   * Builds the block tree: each begin-tag match becomes a child whose body runs from the line
   * after the tag to the last newline before the matching end tag, and that body is then scanned
   * for nested blocks.
   */
  private void findFileElements(String fileContentTemplate, FileElement parentFileElement)
  {
    Matcher m = BeginContextPattern.matcher(fileContentTemplate);

    while (m.find())
    {
      String tag = m.group();
      tag = tag.trim();
      tag = tag.replace(BeginContextPrefix, "").replace(ContextTagSufix, "");

      int endIndex = m.end();
      // m.end() is the end of the tag's line, so the next newline plus one is the start of the
      // first body line.
      int startIndex = fileContentTemplate.indexOf(NewLineChar, endIndex) + 1;

      String endTag = getEndContextTag(tag);

      int endTagStartIndex = fileContentTemplate.indexOf(endTag, startIndex);

      String fileEntry = fileContentTemplate.substring(startIndex, endTagStartIndex);
      int i = fileEntry.lastIndexOf(NewLineChar);

      // The final newline, and anything between it and the end tag, is excluded from the body, and
      // endIndex moves to the start of the end tag's line.
      if (i != -1)
      {
        endIndex = startIndex + i + 1;
        fileEntry = fileEntry.substring(0, i);
      }

      FileElement fileElement = new FileElement(tag, fileEntry);

      parentFileElement.add(fileElement);

      findFileElements(fileEntry, fileElement);

      // Resuming the search after the body skips nested begin tags, which the recursive call has
      // already handled.
      m.region(endIndex, fileContentTemplate.length());
    }
  }

  private String getBeginContextTag(String contextName)
  {
    return BeginContextPrefix + contextName + ContextTagSufix;
  }

  private String getEndContextTag(String contextName)
  {
    return EndContextPrefix + contextName + ContextTagSufix;
  }

  /**
   * Node of the block tree: mapping is the block name (null for the root), and entry is the body
   * text.
   */
  private static class FileElement
  {
    private final String _mapping;
    private String _entry;
    private List<FileElement> _items;

    private FileElement(String mapping, String entry)
    {
      _mapping = mapping;
      _entry = entry;
    }

    public void add(FileElement fileElement)
    {
      // Cutting the child's body out of this node's text leaves only the child's tag lines, which
      // mark where createFileEntry splices in the child's rendered rows.
      _entry = _entry.replace(fileElement.getEntry(), "");

      if (_items == null)
        _items = new ArrayList<>();

      _items.add(fileElement);
    }

    public String getEntry()
    {
      return _entry;
    }

    /**
     * Creates the list on demand, so after this is called on a leaf, hasItems also returns true.
     */
    public List<FileElement> getItems()
    {
      if (_items == null)
        _items = new ArrayList<>();

      return _items;
    }

    public String getMapping()
    {
      return _mapping;
    }

    /**
     * Collects distinct ##name## tokens from this node's own text; duplicates collapse in the set,
     * and replace then substitutes every occurrence of each.
     */
    public Collection<String> getParameters()
    {
      Collection<String> result = new HashSet<>();

      Matcher m = ParametersPattern.matcher(_entry);

      while (m.find())
      {
        String entry = m.group();

        if (!entry.contains(BeginContextPrefix) && !entry.contains(EndContextPrefix))
          result.add(entry);
      }

      return result;
    }

    public boolean hasItems()
    {
      return _items != null;
    }

    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder("FileElement{");
      sb.append("_mapping='").append(_mapping).append('\'');
      sb.append(", _entry='").append(_entry).append('\'');

      if (_items != null && !_items.isEmpty())
      {
        for (FileElement fileElement : _items)
          sb.append(fileElement.toString());
      }

      sb.append('}');
      return sb.toString();
    }
  }
}
