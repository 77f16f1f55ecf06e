package mobile.touch.service.html.helper;

import android.support.annotation.NonNull;

import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.data.Data;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.core.staticcontainers.ContainerViewHelper;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.product.Product;
import mobile.touch.domain.entity.product.ProductCatalog;
import mobile.touch.domain.entity.shoppingcart.ShoppingCart;
import mobile.touch.domain.entity.shoppingcart.ShoppingCartElement;
import mobile.touch.domain.entity.shoppingcart.ShoppingCartManager;
import mobile.touch.repository.document.DocumentDefinitionListRepository;
import mobile.touch.service.html.HTMLException;
import mobile.touch.service.html.JavaScriptToNativeBridge;

import neon.core.IGlobalDataProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Klasa udostępniająca funkcje kontrolek HTML do obsługi koszyka zakupowego.
 */
public class HTMLHelperShoppingCart extends HTMLHelper
{
   /**
    * Konstruktor.
    * 
    * @param globalDataProvider Dostawca danych globalnych.
    * @param window Obiekt okna w którym jest uruchamiany kod strony HTML.
    */
   public HTMLHelperShoppingCart(@NonNull IGlobalDataProvider globalDataProvider, @NonNull IHTMLWindow window, @NonNull JavaScriptToNativeBridge javaScriptToNativeBridge)
   {
      // Every method catches all exceptions. Methods taking idx always answer the page, with the
      // exception message as the error. Methods without idx return nothing and only log failures.
      super(globalDataProvider, window, javaScriptToNativeBridge);
   }

   /**
    * Dodaj produkt do koszyka zakupowego.
    * 
    * @param idx Indeks funkcji na stronie HTML, która wywołała funkcję w natywnym kodzie.
    * @param shoppingCartDefinitionIdJSON Identyfikator definicji koszyka zakupowego JSON.
    * @param productIdJSON Identyfikator produktu JSON.
    * @param quantityJSON Ilość JSON.
    * @param unitIdJSON Identyfikator jednostki JSON.
    */
   public void addToCart(int idx, int shoppingCartDefinitionIdJSON, int productIdJSON, @NonNull BigDecimal quantityJSON, int unitIdJSON)
   {
      // Unlike the report helper, any exception message, not only an HTMLException message, is
      // passed back to the page.
      String error = null;
      
      try
      {
         ShoppingCartManager shoppingCartManager = ShoppingCartManager.getInstance();
         // Passes the unit and true. modifyQuantityInCart calls the same method with no unit and
         // false.
         shoppingCartManager.modifyShoppingCart(shoppingCartDefinitionIdJSON, productIdJSON, quantityJSON, unitIdJSON, true);
      }
      catch (HTMLException exception)
      {
         error = exception.getMessage();
      }
      catch (Exception exception)
      {
         ExceptionHandler.logException(exception);
         error = exception.getMessage();
      }
      
      // A null result means success is signalled only by a null error.
      returnFunctionResult(idx, null, error);
   }
   
   /**
    * Wyczyść koszyk zakupowy.
    * 
    * @param idx Indeks funkcji na stronie HTML, która wywołała funkcję w natywnym kodzie.
    * @param shoppingCartDefinitionIdJSON Identyfikator definicji koszyka zakupowego JSON.
    */
   public void clearCart(int idx, int shoppingCartDefinitionIdJSON)
   {
      String error = null;
      
      try
      {
         ShoppingCartManager shoppingCartManager = ShoppingCartManager.getInstance();
         shoppingCartManager.clearCart(shoppingCartDefinitionIdJSON);
      }
      catch (HTMLException exception)
      {
         error = exception.getMessage();
      }
      catch (Exception exception)
      {
         ExceptionHandler.logException(exception);
         error = exception.getMessage();
      }
      
      returnFunctionResult(idx, null, error);
   }
   
   /**
    * Stwórz dokument na podstawie zawartości koszyka zakupowego.
    * 
    * @param shoppingCartDefinitionIdJSON Identyfikator definicji koszyka zakupowego JSON.
    * @param documentTypeIdJSON Identyfikator typu dokumentu JSON.
    */
   public void createDocumentFromCart(int shoppingCartDefinitionIdJSON, int documentTypeIdJSON)
   {
      try
      {
         ShoppingCartManager shoppingCartManager = ShoppingCartManager.getInstance();
         // Without a cart for this definition, no document creator is shown and the page is not
         // told.
         ShoppingCart shoppingCart = shoppingCartManager.getShoppingCart(shoppingCartDefinitionIdJSON);
         
         if (shoppingCart != null)
         {
            // The cart becomes the manager's current cart, which the saved document clears.
            EntityData cartData = new EntityData();
            cartData.addEntityElement(EntityType.ShoppingCart.getEntity(), shoppingCart);
            shoppingCartManager.getShoppingCart(cartData);

            Integer customerId = null;
            // The customer is optional. With no PartyRole in context, the creator gets a null
            // customer id.
            PartyRole customer = (PartyRole)this.getEntityFromContext(EntityType.PartyRole.getEntity());
            
            if (customer != null)
            {
               customerId = customer.getId();
            }
            
            ContainerViewHelper.showDocumentCreator(this.getWindowContext(), documentTypeIdJSON, customerId, null, shoppingCart, null);
         }
      }
      catch (Exception exception)
      {
         ExceptionHandler.logException(exception);
      }
   }
   
   /**
    * Pobierz informacje o dokumentach, które mogą zostać utworzone na podstawie danego koszyka zakupowego.
    * 
    * @param idx Indeks funkcji na stronie HTML, która wywołała funkcję w natywnym kodzie.
    * @param shoppingCartDefinitionIdJSON Identyfikator definicji koszyka zakupowego JSON.
    */
   public void getCartAvailableDocumentType(int idx, int shoppingCartDefinitionIdJSON)
   {
      String error = null;
      // Created before the try, so on failure the page gets the entries added so far along with
      // the error message.
      JSONArray result = new JSONArray();
      
      try
      {
         ShoppingCartManager shoppingCartManager = ShoppingCartManager.getInstance();
         ShoppingCart shoppingCart = shoppingCartManager.getShoppingCart(shoppingCartDefinitionIdJSON);
         
         EntityData entityData = new EntityData();
         entityData.addEntityElement(EntityType.ShoppingCart.getEntity(), shoppingCart);
         
         DocumentDefinitionListRepository repository = new DocumentDefinitionListRepository(null);
         Data data = (Data)repository.getData(null, entityData);
         
         DataRowCollection dataRows = data.getData().getRows();
         
         for(DataRow dr : dataRows)
         {
        	 JSONObject jsonObject = new JSONObject();
        	 
        	 // Reads by position, relying on the repository returning the document type id in
        	 // column 0 and the name in column 1.
        	 Integer documentTypeId = dr.getValueAsInt(0);
        	 String name = dr.getValueAsString(1);
        	 
        	 putValueIntoJSONObject(jsonObject, "documentTypeId", documentTypeId);
             putValueIntoJSONObject(jsonObject, "name", name);
             
             result.put(jsonObject);
         }
      }
      catch (HTMLException exception)
      {
         error = exception.getMessage();
      }
      catch (Exception exception)
      {
         ExceptionHandler.logException(exception);
         error = exception.getMessage();
      }
      
      returnFunctionResult(idx, result, error);
   }
   
   /**
    * Pobierz identyfikator koszyka zakupowego utworzonego na podstawie danego katalogu produktów.
    * 
    * @param idx Indeks funkcji na stronie HTML, która wywołała funkcję w natywnym kodzie.
    * @param productCatalogIdJSON Identyfikator katalogu produktów JSON.
    */
   public void getCartIdByProductCatalogId(int idx, int productCatalogIdJSON)
   {
      String error = null;
      Integer result = null;
      
      try
      {
         ShoppingCartManager shoppingCartManager = ShoppingCartManager.getInstance();
         // A catalog that is not found leaves the result null, which the page receives with no
         // error.
         ProductCatalog productCatalog = ProductCatalog.find(productCatalogIdJSON);
         
         if (productCatalog != null)
         {
            // Resolves through the catalog's product type, giving the same answer as
            // getCartIdByProductTypeId for that type.
            Integer productTypeId = productCatalog.getContainsProductTypeId();
            
            result = shoppingCartManager.getShoppingCartIdByProductTypeId(productTypeId);
         }
      }
      catch (HTMLException exception)
      {
         error = exception.getMessage();
      }
      catch (Exception exception)
      {
         ExceptionHandler.logException(exception);
         error = exception.getMessage();
      }
      
      returnFunctionResult(idx, result, error);
   }
   
   /**
    * Pobierz identyfikator koszyka zakupowego utworzonego na podstawie danego typu produktu.
    * 
    * @param idx Indeks funkcji na stronie HTML, która wywołała funkcję w natywnym kodzie.
    * @param productTypeIdJSON Identyfikator typu produktu JSON.
    */
   public void getCartIdByProductTypeId(int idx, int productTypeIdJSON)
   {
      String error = null;
      Integer result = null;
      
      try
      {
         ShoppingCartManager shoppingCartManager = ShoppingCartManager.getInstance();
         result = shoppingCartManager.getShoppingCartIdByProductTypeId(productTypeIdJSON);
      }
      catch (HTMLException exception)
      {
         error = exception.getMessage();
      }
      catch (Exception exception)
      {
         ExceptionHandler.logException(exception);
         error = exception.getMessage();
      }
      
      returnFunctionResult(idx, result, error);
   }
   
   /**
    * Pobierz produkt o danym identyfikatorze z koszyka zakupowego.
    * 
    * @param idx Indeks funkcji na stronie HTML, która wywołała funkcję w natywnym kodzie.
    * @param shoppingCartDefinitionIdJSON Identyfikator definicji koszyka zakupowego JSON.
    * @param productIdJSON Identyfikator produktu JSON.
    */
   public void getProductFromCart(int idx, int shoppingCartDefinitionIdJSON, int productIdJSON)
   {
      String error = null;
      // Stays an empty object when the product is not in the cart.
      JSONObject result = new JSONObject();
      
      try
      {
         ShoppingCartManager shoppingCartManager = ShoppingCartManager.getInstance();
         ShoppingCartElement shoppingCartElement = shoppingCartManager.getShoppingCartElement(shoppingCartDefinitionIdJSON, productIdJSON);
         
         if (shoppingCartElement != null)
         {
            putValueIntoJSONObject(result, "quantity", shoppingCartElement.getQuantity());
            putValueIntoJSONObject(result, "unitId", shoppingCartElement.getUnitId());
         }
      }
      catch (HTMLException exception)
      {
         error = exception.getMessage();
      }
      catch (Exception exception)
      {
         ExceptionHandler.logException(exception);
         error = exception.getMessage();
      }
      
      returnFunctionResult(idx, result, error);
   }
   
   /**
    * Pobierz produkty z koszyka zakupowego.
    * 
    * @param idx Indeks funkcji na stronie HTML, która wywołała funkcję w natywnym kodzie.
    * @param shoppingCartDefinitionIdJSON Identyfikator definicji koszyka zakupowego JSON.
    */
   public void getProductListFromCart(int idx, int shoppingCartDefinitionIdJSON)
   {
      String error = null;
      JSONArray result = new JSONArray();
      
      try
      {
         ShoppingCartManager shoppingCartManager = ShoppingCartManager.getInstance();
         ShoppingCart shoppingCart = shoppingCartManager.getShoppingCart(shoppingCartDefinitionIdJSON);
         // An element map of null yields an empty array. The order of entries follows the map's
         // own iteration order.
         Map<Integer, ShoppingCartElement> shoppingCartElements = shoppingCart != null ? shoppingCart.getShoppingCartElements() : null;
         
         if (shoppingCartElements != null)
         {
            Iterator<Entry<Integer, ShoppingCartElement>> iterator = shoppingCartElements.entrySet().iterator();
            Entry<Integer, ShoppingCartElement> entry;
            ShoppingCartElement shoppingCartElement;
            JSONObject jsonObject;
            
            while (iterator.hasNext())
            {
               entry = iterator.next();
               shoppingCartElement = entry.getValue();
               
               jsonObject = new JSONObject();
               
               putValueIntoJSONObject(jsonObject, "productId", shoppingCartElement.getProductId());
               putValueIntoJSONObject(jsonObject, "quantity", shoppingCartElement.getQuantity());
               putValueIntoJSONObject(jsonObject, "unitId", shoppingCartElement.getUnitId());
               
               result.put(jsonObject);
            }
         }
      }
      catch (HTMLException exception)
      {
         error = exception.getMessage();
      }
      catch (Exception exception)
      {
         ExceptionHandler.logException(exception);
         error = exception.getMessage();
      }
      
      returnFunctionResult(idx, result, error);
   }
   
   /**
    * Zmień ilość produktu w koszyku zakupowym.
    * 
    * @param idx Indeks funkcji na stronie HTML, która wywołała funkcję w natywnym kodzie.
    * @param shoppingCartDefinitionIdJSON Identyfikator definicji koszyka zakupowego JSON.
    * @param productIdJSON Identyfikator produktu JSON.
    * @param quantityJSON Ilość JSON.
    */
   public void modifyQuantityInCart(int idx, int shoppingCartDefinitionIdJSON, int productIdJSON, @NonNull BigDecimal quantityJSON)
   {
      String error = null;
      
      try
      {
         ShoppingCartManager shoppingCartManager = ShoppingCartManager.getInstance();
         // Passes no unit, so only the quantity is supplied for the element.
         shoppingCartManager.modifyShoppingCart(shoppingCartDefinitionIdJSON, productIdJSON, quantityJSON, null, false);
      }
      catch (HTMLException exception)
      {
         error = exception.getMessage();
      }
      catch (Exception exception)
      {
         ExceptionHandler.logException(exception);
         error = exception.getMessage();
      }
      
      returnFunctionResult(idx, null, error);
   }
   
   /**
    * Otwórz okno dialogowe dodawania produkt do koszyka zakupowego.
    * 
    * @param shoppingCartDefinitionIdJSON Identyfikator definicji koszyka zakupowego JSON.
    * @param productIdJSON Identyfikator produktu JSON.
    */
   public void openAddToCartDialog(int shoppingCartDefinitionIdJSON, int productIdJSON)
   {
      try
      {
         ShoppingCartManager shoppingCartManager = ShoppingCartManager.getInstance();
         // May be null when the product is not in the cart yet, and is passed to the dialog as is.
         ShoppingCartElement shoppingCartElement = shoppingCartManager.getShoppingCartElement(shoppingCartDefinitionIdJSON, productIdJSON);
         Product product = Product.find(productIdJSON);
         
         // The dialog is not opened for an unknown product id, and nothing is reported to the
         // page.
         if (product != null)
         {
            String productName = product.getName();
            ContainerViewHelper.showAddToCartDialog(this.getWindowContext(), shoppingCartDefinitionIdJSON, shoppingCartElement, productName);
         }
      }
      catch (Exception exception)
      {
         ExceptionHandler.logException(exception);
      }
   }
   
   /**
    * Otwórz podgląd koszyka zakupowego.
    * 
    * @param shoppingCartDefinitionIdJSON Identyfikator definicji koszyka zakupowego JSON.
    */
   public void openCartPreview(int shoppingCartDefinitionIdJSON)
   {
      try
      {
         ContainerViewHelper.showShoppingCartPreview(this.getWindowContext(), shoppingCartDefinitionIdJSON);
      }
      catch (Exception exception)
      {
         ExceptionHandler.logException(exception);
      }
   }
   
   /**
    * Usuń produkt z koszyka zakupowego.
    * 
    * @param idx Indeks funkcji na stronie HTML, która wywołała funkcję w natywnym kodzie.
    * @param shoppingCartDefinitionIdJSON Identyfikator definicji koszyka zakupowego JSON.
    * @param productIdJSON Identyfikator produktu JSON.
    */
   public void removeProductFromCart(int idx, int shoppingCartDefinitionIdJSON, int productIdJSON)
   {
      String error = null;
      
      try
      {
         ShoppingCartManager shoppingCartManager = ShoppingCartManager.getInstance();
         shoppingCartManager.removeShoppingCartElement(shoppingCartDefinitionIdJSON, productIdJSON);
      }
      catch (HTMLException exception)
      {
         error = exception.getMessage();
      }
      catch (Exception exception)
      {
         ExceptionHandler.logException(exception);
         error = exception.getMessage();
      }
      
      // As in addToCart, success is signalled only by a null error.
      returnFunctionResult(idx, null, error);
   }
}
