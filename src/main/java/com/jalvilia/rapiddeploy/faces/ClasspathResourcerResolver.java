/*
 * Resolves Facelets view URLs, preferring a match under the classpath META-INF directory and
 * otherwise returning the URL the wrapped default resolver gave.
 */
package com.jalvilia.rapiddeploy.faces;

import java.net.URL;

import javax.faces.view.facelets.ResourceResolver;

/**
 * 优先从 classpath 的 META-INF 目录下解析资源，找不到时使用默认解析器的结果
 */
@Deprecated
public class ClasspathResourcerResolver extends ResourceResolver {

	private final ResourceResolver defaultResourceResolver;

	public ClasspathResourcerResolver(ResourceResolver defaultResourceResolver) {
		this.defaultResourceResolver = defaultResourceResolver;
	}

	@Override
	public URL resolveUrl(String path) {
		// 根据路径加载ServletContext 资源文件
		URL contextUrl = defaultResourceResolver.resolveUrl(path);
		// 根据path 的 路径在 classpath 的META-INF目录下加载资源
		if (path.startsWith("/")) {
			// Maps a leading slash onto META-INF, e.g. /pages/a.xhtml becomes
			// META-INF/pages/a.xhtml; other paths are looked up unchanged.
			path = "META-INF/" + path.substring(1);
		}
		URL classpathUrl = Thread.currentThread().getContextClassLoader().getResource(path);

		// 如果我classpath 里面有资源 那么我就使用我classpath里面的
		if (classpathUrl != null) {
			return classpathUrl;
		}

		return contextUrl;
	}
}
