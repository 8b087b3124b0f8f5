/*
 * Keeps the installer's answers in two Properties objects. Both are loaded from the same file.
 * versaoAnterior only supplies defaults for questions, while versaoAtual collects every answer and
 * the fixed keys. The question methods all go through facaPergunta, which asks via Resposta.get
 * and stores the answer under its key. salveAlteracoesEmArquivo then writes versaoAtual back to
 * the file, and getParametro reads it back, treating blank values as missing. Saving and the
 * existence check need the two-argument constructor, since the no-argument one leaves
 * arquivoConfig null.
 */
package br.com.ixrovan.install;

import br.com.ixrovan.install.questionnaire.AnswerValidator;
import br.com.ixrovan.install.questionnaire.YesNoAnswerValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Classe responsável por manter as configurações de instalação das versões, fazendo persistência em arquivo se necessário.
 */
public class Configuracao {

	public static final String USUARIO_PROXY = "usuario_proxy";
	public static final String SENHA_PROXY = "senha_proxy";
	public static final String PORTA_PROXY = "porta_proxy";
	public static final String SERVIDOR_PROXY = "servidor_proxy";
	public static final String CONFIGURE_PROXY = "configure_proxy";
	public static final String DOMINIO_PROXY = "dominio_proxy";

	public static final String SENHA_REPOSITORIO = "senha_repositorio";
	public static final String USUARIO_REPOSITORIO = "usuario_repositorio";
	public static final String DOMINIO_REPOSITORIO = "dominio_repositorio";
	
	/**
	 * Values from the previous run, read only for the bracketed defaults in
	 * pergunteComOpcaoAnterior; nothing writes to it after loading.
	 */
	private Properties versaoAnterior = new Properties();
	/**
	 * Starts as a copy of the previous file and gains each answer; this is what getParametro reads
	 * and what gets saved.
	 */
	private Properties versaoAtual = new Properties();
	private File arquivoConfig;
	
	public Configuracao() {
	}
	
	// Carrega configurações anteriores
	public Configuracao(File diretorioInstalacao, File settings) throws IOException {
		this();
		// For example, an install directory /opt/app gives
		// /opt/app/instalador/instalador.properties.
		arquivoConfig = new File(diretorioInstalacao, "instalador" + File.separator + "instalador.properties");
		
		// Carrega configuração anterior do arquivo
		if(isExisteConfigAnterior()) {
			// The file is loaded into two separate objects so that new answers in versaoAtual
			// leave the previous defaults unchanged.
			carregueProperties(versaoAnterior);
			carregueProperties(versaoAtual);
		}
		
		// Seta a opção 1 como default
		versaoAtual.setProperty("comando_bd", "1");
		// These are set after loading, so they always override any value from the previous file.
		versaoAtual.setProperty("dir", diretorioInstalacao.getCanonicalPath());
		versaoAtual.setProperty("settings", settings.getCanonicalPath());
	}

	private void carregueProperties(Properties prop) throws IOException {
		FileInputStream fileInputStream = new FileInputStream(arquivoConfig);
		try {
			prop.load(fileInputStream);
		} finally {
			fileInputStream.close();
		}
	}

	public String pergunte(String chaveNaConfiguracao, String pergunta, AnswerValidator answerValidator) {
		return facaPergunta(chaveNaConfiguracao, pergunta, false, answerValidator, null);
	}
	
	public String senha(String chaveNaConfiguracao, String pergunta, AnswerValidator answerValidator) {
		return facaPergunta(chaveNaConfiguracao, pergunta, true, answerValidator, null);
	}

	public String pergunteExibindoDefault(String chaveNaConfiguracao, String pergunta, String valorDefault, AnswerValidator answerValidator) {
		// For example, "Porta" with default "8080" becomes "Porta [8080]: ".
		pergunta = pergunta + " [" + valorDefault + "]: ";
		return facaPergunta(chaveNaConfiguracao, pergunta, false, answerValidator, valorDefault);
	}

	public String pergunteComOpcaoAnterior(String chaveNaConfiguracao, String pergunta, AnswerValidator answerValidator) {
		String valorDefault = null;
		// A question that already holds "[" gets no second bracket, and a blank previous value
		// means no default is offered.
		if(!pergunta.contains("[") && StringUtils.isNotBlank(versaoAnterior.getProperty(chaveNaConfiguracao))) {
			valorDefault = versaoAnterior.getProperty(chaveNaConfiguracao);
			pergunta = pergunta + " [" + valorDefault + "]: ";
		}
		
		return facaPergunta(chaveNaConfiguracao, pergunta, false, answerValidator, valorDefault);
	}

	/**
	 * Faz uma pergunta de sim ou não, exibindo [S/n] ou [s/N] conforme o valor para resposta vazia
	 * 
	 * @param chaveNaConfiguracao - Chave para salvar o valor no arquivo de configuração
	 * @param pergunta
	 * @param valorQuandoBranco Se a resposta vazia for enviada é verdadeiro?
	 * @return true se a resposta foi sim
	 */
	public boolean pergunteSimNao(String chaveNaConfiguracao, String pergunta, boolean valorQuandoBranco) {
		String suffix = " [s/N]: ";
		if(valorQuandoBranco)
			suffix = " [S/n]: ";
		
		// The raw answer is stored under the key, so the file keeps it as typed, such as "S" or
		// "nao".
		String resposta = pergunte(chaveNaConfiguracao, pergunta + suffix, new YesNoAnswerValidator());
		// Matching ignores case; any other answer falls back to valorQuandoBranco.
		return verifiqueBooleano(resposta, valorQuandoBranco);
	}

	public void salveAlteracoesEmArquivo() throws IOException {
		File diretorioInstalacao = new File(arquivoConfig.getParent());
		diretorioInstalacao.mkdirs();
		// mkdirs above creates the instalador directory first, which createNewFile needs.
		arquivoConfig.createNewFile();
	
		FileOutputStream fos = new FileOutputStream(arquivoConfig);
		try {
			// Writes every key in versaoAtual, including keys loaded from the previous file that
			// were never asked again.
			versaoAtual.store(fos, null);
		} finally {
			fos.close();
		}
	}

	public boolean isExisteConfigAnterior() {
		return arquivoConfig.exists();
	}

	/**
	 * Returns the live object, so changes made through it also end up in the saved file.
	 */
	public Properties getInstallProperties() {
		return versaoAtual;
	}

	public void printStandardOutput() {
		@SuppressWarnings("rawtypes")
		Enumeration enumer = versaoAtual.propertyNames();
		
		while (enumer.hasMoreElements()) {
			String key =(String) enumer.nextElement();
			System.out.println(key  +  "="   +  versaoAtual.getProperty(key));
			
		}
	}

	public String getParametro(String parametro, String valorPadrao) {
		if(parametro == null)
			throw new NullPointerException("Precisa informar parâmetro");
		
		String valor = versaoAtual.getProperty(parametro);
		// Blank counts as absent, so a stored "  " returns valorPadrao.
		if(StringUtils.isBlank(valor))
			return valorPadrao;
		
		return valor;
	}
	
	public boolean possuiParametro(String parametro, boolean respondaTrue) {
		// The empty default matches neither yes nor no, so a missing key yields respondaTrue.
		String valor = getParametro(parametro, "");
		return  verifiqueBooleano(valor, respondaTrue);
	}

	public String obtemVersao(String projeto) {
		// For example, projeto "core" reads key v_core and gives "LATEST" when that key is absent
		// or blank.
		return getParametro("v_" + projeto, "LATEST");
	}

	private boolean verifiqueBooleano(String booleanoStr, boolean padrao) {
		boolean result;
		
		// Case is ignored: "S", "Sim" and "s" give true; "N", "NAO" and "não" give false; null or
		// anything else gives padrao.
		if("sim".equalsIgnoreCase(booleanoStr) || "s".equalsIgnoreCase(booleanoStr)) {
			result = true;
		} else if("nao".equalsIgnoreCase(booleanoStr) || "não".equalsIgnoreCase(booleanoStr) || "n".equalsIgnoreCase(booleanoStr)) {
			result = false;
		} else {
			result = padrao;
		}
		
		return result;
	}

	private String facaPergunta(String chaveNaConfiguracao, String pergunta, boolean senha, AnswerValidator answerValidator, String valorDefault) {
		// A null key is rejected, and the message points to Resposta.get for questions that should
		// not be stored.
		if(chaveNaConfiguracao == null)
			throw new NullPointerException("Utilize Resposta.get()");
		
		String resposta = Resposta.get(pergunta, senha, valorDefault, answerValidator);
		versaoAtual.setProperty(chaveNaConfiguracao, resposta);
		
		return resposta;
	}
}
