/*
 * Loads file type definitions once from the XML file named by Properties.fileTypesXml and sorts
 * each into a per-component list by its exact component string. ASM, ODA, CELL, DBWLM and ACFS
 * each get their own list, and every other component goes to the non-ASM list. One lazily created
 * shared instance holds these lists. The getters return the lists themselves, so all callers share
 * the same Vector objects.
 */
package oracle.rat.tfa.singletons;

import java.util.Iterator;
import java.util.Vector;

import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.xml.FileTypePatternXMLReader;

public class MatchFileTypes
{
  private Vector<FileType> fileTypes = new Vector<FileType>();
  private Vector<FileType> oda_types = new Vector<FileType>();
  private Vector<FileType> asm_types = new Vector<FileType>();
  private Vector<FileType> non_asm_types = new Vector<FileType>();
  private Vector<FileType> cell_exadata_types = new Vector<FileType>();
  private Vector<FileType> dbwlm_types = new Vector<FileType>();
  private Vector<FileType> acfs_types = new Vector<FileType>();
  private static MatchFileTypes instance = null;
  /**
   * Guards setup so the XML is read only once per instance.
   */
  private boolean setupComplete  = false;

  public static MatchFileTypes getInstance()
  {
      if(instance == null)
      {
          instance = new MatchFileTypes();
      }
      
      return instance;
  }
  
  private MatchFileTypes()
  {
    this.setup();
  }
  
  private void setup()
  {
    if( !setupComplete )
    {
      Output.printTrace("Start Read data patterns XML", 2);
      FileTypePatternXMLReader.processXML(fileTypes, Properties.fileTypesXml);
      
      Output.printTrace("End Read data patterns XML", 2);
      
      Iterator itr = fileTypes.iterator();
      
      while( itr.hasNext() )
      {
        FileType ft = (FileType) itr.next();
        
        // Matching is case-sensitive, and getComponent must not return null because equals is
        // called on its result.
        if( ft.getComponent().equals("ASM") )
        {
            asm_types.add(ft);
        }  
        else if (ft.getComponent().equals("ODA"))
        {
            oda_types.add(ft);
        }
        else if (ft.getComponent().equals("CELL"))
        {
            cell_exadata_types.add(ft);
        }
        else if (ft.getComponent().equals("DBWLM"))
        {
            dbwlm_types.add(ft);
        }
        else if (ft.getComponent().equals("ACFS"))
        {
            acfs_types.add(ft);
        }
        else
        {
            // Any component other than the five named ones, including differently spelled
            // variants, lands here.
            non_asm_types.add(ft);
        }
      }
      
      setupComplete = true;
    }
  }
  
  public Vector<FileType> getFileTypes()
  {
    return fileTypes;
  }

  public Vector<FileType> getASMFileTypes()
  {
    return asm_types;
  }

  public Vector<FileType> getODAFileTypes()
  {
    return oda_types;
  }

  public Vector<FileType> getNonASMFileTypes()
  {
    return non_asm_types;
  }
  
  public Vector<FileType> getCellExadataFileTypes()
  {
    return cell_exadata_types;
  }

  public Vector<FileType> getDBWLMFileTypes()
  {
    return dbwlm_types;
  }
  
  public Vector<FileType> getACFSFileTypes()
  {
    return acfs_types;
  }

}
