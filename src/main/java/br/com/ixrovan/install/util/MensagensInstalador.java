/*
 * Holds a console warning: before updating to this version or a higher one, duplicate records in
 * the NF-e correction letter table must be found and fixed by following the release notes.
 */
package br.com.ixrovan.install.util;

public interface MensagensInstalador {
	
	/**
	 * Starts with two blank lines and indents each line with a tab so it stands apart in console
	 * output; the concat calls run once, when the interface is initialised.
	 */
	final static String MSG_INDICE_CCE = "\n\n"
		.concat("\t################### ATENCAO #################### ATENCAO #################### ATENCAO #####################\n")
		.concat("\t#\n")
		.concat("\t# Nao sera possivel atualizar esta versao (ou superior) do Ixrovan DFE caso existam registros \n")
		.concat("\t# duplicados na tabela de Carta de Correcao NF-e no seu banco de dados. \n")
		.concat("\t#\n")
		.concat("\t# ANTES DE CONTINUAR esta atualizacao, recomendamos que consulte o release notes do DFE 3.47.0 \n")
		.concat("\t#  (item \"Novo Indice para Carta de Correcao\") que possui instrucoes de como identificar se existem \n")
		.concat("\t# registros duplicados no seu ambiente e, orientacoes para regularizar. \n")
		.concat("\t#\n")
		.concat("\t# Em caso de duvidas, acesse o nosso Contact Center para abertura de chamado ou ligue para (00) 5555-0100 - opcao 2\n")
		.concat("\t#\n")
		.concat("\t###########################################################################################################\n");

}
