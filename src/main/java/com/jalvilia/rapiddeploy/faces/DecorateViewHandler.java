package com.jalvilia.rapiddeploy.faces;

import jakarta.faces.FacesException;
import jakarta.faces.FactoryFinder;
import jakarta.faces.application.ViewHandler;
import jakarta.faces.component.UIViewRoot;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewDeclarationLanguage;
import jakarta.faces.view.ViewDeclarationLanguageFactory;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * View handler that maps any request extension onto a Facelets ".xhtml" view and resolves views
 * packaged under META-INF on the classpath; every other operation is passed unchanged to the
 * wrapped default handler.
 */
public class DecorateViewHandler extends ViewHandler {

    private static final Log log = LogFactory.getLog(DecorateViewHandler.class);
    private final ViewHandler defaultViewHandler;
    private final ViewDeclarationLanguageFactory vdlFactory;

    public DecorateViewHandler(final ViewHandler defaultViewHandler) {
        this.defaultViewHandler = defaultViewHandler;
        // Looked up once at construction, so the factory must already be registered when the Faces
        // runtime builds this handler.
        this.vdlFactory = (ViewDeclarationLanguageFactory) FactoryFinder.getFactory(FactoryFinder.VIEW_DECLARATION_LANGUAGE_FACTORY);
    }

    private final String CN = DecorateViewHandler.class.getName();


    /**
     * computing the actual view ID that will be used for this request, before the view has been created.
     *
     * @param rawViewIdParam : the actual viewId, for example /folder/data.jsf
     *                       This method is invoked from ViewHandler.createView, with the rawViewId parameter that is passed in to that method.
     *                       Since rawViewId isn't made necessarily visible as a request parameter for bookmarking purposes, this operation needs to occur
     *                       without any view being created.
     * @return the view id derived by the default viewHandler if it found one,
     * else if the view exists in the classpath then /folder/data.xhtml ,
     * else null
     */

    @Override
    public String deriveViewId(FacesContext context, String rawViewIdParam) {
        // Replace the extension of the view id with .xhtml
        String rawViewId = DecorateViewHandler.remapToXhtml(rawViewIdParam);
        // The remapped id goes to the default handler, so it already sees "/folder/data.xhtml"
        // rather than "/folder/data.jsf".
        String deriveViewId = defaultViewHandler.deriveViewId(context, rawViewId);
        try {
            // The view id starts with "/", so "/folder/data.xhtml" is looked up as
            // "META-INF/folder/data.xhtml" in jars on the context class loader.
            URL url = Thread.currentThread().getContextClassLoader().getResource("META-INF" + rawViewId);
            if (url == null) {
                return deriveViewId;
            }
            String classpathViewId = url.getFile();
            // A result from the default handler always wins; the classpath id is only used when
            // the default handler found nothing.
            if (deriveViewId != null || classpathViewId == null) {
                return deriveViewId;
            }
            //must return of the rawViewId, normally the viewId is on the classpath
            //if we return the deriveViewId we got null because it doesnt exist.
            return rawViewId;
        } catch (Exception e) {
            // Any lookup failure is logged and falls back to the default handler's result, which
            // may be null.
            log.error(e.getMessage(), e);
        }
        return deriveViewId;
    }


    /**
     * Replaces only the last extension: "/a.b/page.jsf" becomes "/a.b/page.xhtml". Null, ids
     * already ending in ".xhtml" and ids with no dot after position 0 are returned unchanged.
     */
    private static String remapToXhtml(String viewId) {
        if (viewId != null && !viewId.endsWith(".xhtml")) {
            int ind = viewId.lastIndexOf('.');
            return ind > 0 ? viewId.substring(0, ind) + ".xhtml" : viewId;
        } else {
            return viewId;
        }
    }


    @Override
    public ViewDeclarationLanguage getViewDeclarationLanguage(FacesContext context, String viewId) {
        if (context == null) {
            throw new IllegalArgumentException(CN + ".getViewDeclarationLanguage FacesContext cannot be null !");
        }

        // The language goes by the extension that restoreView and createView resolve to; deriving the
        // whole id needs a request, which the Faces runtime does not have when it asks at start-up.
        String actualViewId = DecorateViewHandler.remapToXhtml(viewId);
        return vdlFactory.getViewDeclarationLanguage(actualViewId);
    }


    @Override
    public UIViewRoot restoreView(FacesContext context, String viewId) {
        if (context == null) {
            throw new IllegalArgumentException(CN + ".restoreView FacesContext cannot be null !");
        }

        String actualViewId = deriveViewId(context, viewId);

        // The same derived id is used to pick the declaration language and to restore, so a ".jsf"
        // request restores the ".xhtml" view.
        return vdlFactory.getViewDeclarationLanguage(actualViewId).restoreView(context, actualViewId);
    }


    @Override
    public UIViewRoot createView(FacesContext context, String viewId) {

        if (context == null) {
            throw new IllegalArgumentException(CN + ".createView FacesContext cannot be null !");
        }

        String actualViewId = deriveViewId(context, viewId);

        return vdlFactory.getViewDeclarationLanguage(actualViewId).createView(context, actualViewId);
    }


    @Override
    public String getBookmarkableURL(FacesContext context, String viewId, Map<String, List<String>> parameters, boolean includeViewParams) {
        return defaultViewHandler.getBookmarkableURL(context, viewId, parameters, includeViewParams);
    }


    @Override
    public String getRedirectURL(FacesContext context, String viewId, Map<String, List<String>> parameters, boolean includeViewParams) {
        return defaultViewHandler.getRedirectURL(context, viewId, parameters, includeViewParams);
    }


    @Override
    public Locale calculateLocale(FacesContext context) {
        return defaultViewHandler.calculateLocale(context);
    }


    @Override
    public String calculateRenderKitId(FacesContext context) {
        return defaultViewHandler.calculateRenderKitId(context);
    }


    @Override
    public String getActionURL(FacesContext context, String viewId) {
        return defaultViewHandler.getActionURL(context, viewId);
    }


    @Override
    public String getResourceURL(FacesContext context, String path) {
        return defaultViewHandler.getResourceURL(context, path);
    }


    @Override
    public void renderView(FacesContext context, UIViewRoot viewToRender) throws IOException, FacesException {
        defaultViewHandler.renderView(context, viewToRender);
    }


    @Override
    public void writeState(FacesContext context) throws IOException {
        defaultViewHandler.writeState(context);
    }


    @Override
    public void initView(FacesContext context) throws FacesException {
        defaultViewHandler.initView(context);

    }


    @Override
    public String calculateCharacterEncoding(FacesContext context) {
        return defaultViewHandler.calculateCharacterEncoding(context);
    }


    @Override
    public String getWebsocketURL(FacesContext context, String channel) {
        return defaultViewHandler.getWebsocketURL(context, channel);
    }

}
