/*
 * Guards requests under /api/nfce/ with a shared key in the X-Api-Key header. The class registers
 * itself as a Spring MVC interceptor. Before each handler runs, it checks the header against the
 * key it reads again from the configuration manager on every request.
 */
package br.com.garvotor.equipamentos.nfce.controller;

import br.com.garvotor.equipamentos.nfce.config.ConfiguracaoNfceManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Autenticação da API por cabeçalho {@code X-Api-Key}.
 *
 * <p>{@code ConfiguracaoNfce#getApiKey()} é opcional. Em branco, não
 * ocorre validação.
 */
@Configuration
public class NfceApiKeyInterceptor implements HandlerInterceptor, WebMvcConfigurer {

    /** cabeçalho utilizado para autenticação. */
    public static final String HEADER = "X-Api-Key";

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(this).addPathPatterns("/api/nfce/**");
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // CORS preflight OPTIONS requests pass without a key, so browsers can reach the
        // controller's GET and POST mappings.
        if ("OPTIONS".equalsIgnoreCase(request.getMethod())) {
            return true;
        }
        String esperado = manager.getConfiguracao().getApiKey();
        // A null or blank configured key turns the check off for every request.
        if (esperado == null || esperado.trim().isEmpty()) {
            return true;
        }
        // A missing header fails. Both values are trimmed before comparing, so surrounding spaces
        // on either side are ignored.
        String recebido = request.getHeader(HEADER);
        // comparação em tempo constante
        if (recebido != null && MessageDigest.isEqual(
                esperado.trim().getBytes(StandardCharsets.UTF_8),
                recebido.trim().getBytes(StandardCharsets.UTF_8))) {
            return true;
        }
        // Rejection writes a 401 with a JSON body and returns false, so the handler never runs.
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write("{\"erro\":\"Header X-Api-Key ausente ou inválido.\"}");
        return false;
    }

    /** gerenciador das configurações. */
    private final ConfiguracaoNfceManager manager;

    public NfceApiKeyInterceptor(ConfiguracaoNfceManager manager) {
        this.manager = manager;
    }
}
