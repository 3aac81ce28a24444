package com.evmero.agcampo;

import java.util.InputMismatchException;

public class ValidaCPF {

	/**
	 * Accepts the CPF with or without "." and "-". Any other character left in it makes the length
	 * differ from 11, so the result is false. CPF must not be null.
	 */
	public static boolean isCPF(String CPF) {
		// considera-se erro CPF's formados por uma sequencia de numeros iguais
		if (CPF.replace(".","").replace("-","").equals("00000000000") ||
	        	CPF.replace(".","").replace("-","").equals("11111111111") ||
	            CPF.replace(".","").replace("-","").equals("22222222222") || 
	            CPF.replace(".","").replace("-","").equals("33333333333") ||
	            CPF.replace(".","").replace("-","").equals("44444444444") || 
	            CPF.replace(".","").replace("-","").equals("55555555555") ||
	            CPF.replace(".","").replace("-","").equals("66666666666") || 
	            CPF.replace(".","").replace("-","").equals("77777777777") ||
	            CPF.replace(".","").replace("-","").equals("88888888888") || 
	            CPF.replace(".","").replace("-","").equals("99999999999") ||
	            (CPF.replace(".","").replace("-","").length() != 11)) 
	        	return(false);
		
	    // Worked example: the first nine digits 111444777 give sm = 162 and 162 % 11 = 8, so r = 3
	    // and dig10 = '3'. The ten digits 1114447773 then give sm = 204 and 204 % 11 = 6, so r = 5
	    // and dig11 = '5'. The valid CPF is 111.444.777-35.
	    char dig10, dig11;
	    int sm, i, r, num, peso;

	    // "try" - protege o codigo para eventuais erros de conversao de tipo (int)
	    try {
	    // Calculo do 1o. Digito Verificador
	      sm = 0;
	      // The weights run from 10 down to 2 over digits 0..8.
	      peso = 10;
	      for (i=0; i<9; i++) {              
	        // converte o i-esimo caractere do CPF em um numero:
	        // por exemplo, transforma o caractere '0' no inteiro 0         
	        // (48 eh a posicao de '0' na tabela ASCII)         
	        num = CPF.replace(".","").replace("-","").charAt(i) - 48; 
	        if ((num < 0) || (num > 9))
	          return(false);
	        sm = sm + (num * peso);
	        peso = peso - 1;
	      }

	      r = 11 - (sm % 11);
	      // r is 11 when the remainder is 0 and 10 when it is 1. Both cases give the digit '0'.
	      if ((r == 10) || (r == 11))
	         dig10 = '0';
	      else
	    	 dig10 = (char)(r + 48); // converte no respectivo caractere numerico

	    // Calculo do 2o. Digito Verificador
	      sm = 0;
	      // The second pass runs from 11 down to 2 over digits 0..9, so it includes the first
	      // check digit.
	      peso = 11;
	      for(i=0; i<10; i++) {
	         num = CPF.replace(".","").replace("-","").charAt(i) - 48;
	         sm = sm + (num * peso);
	         peso = peso - 1;
	      }

	      r = 11 - (sm % 11);
	      if ((r == 10) || (r == 11))
	    	  dig11 = '0';
	      else
	    	  dig11 = (char) (r + 48);

	      // Verifica se os digitos calculados conferem com os digitos informados.
	      return (dig10 == CPF.replace(".", "").replace("-","").charAt(9)) && (dig11 == CPF.replace(".", "").replace("-","").charAt(10));
	    } catch (InputMismatchException erro) {
	        return(false);
	    }
	}

	/**
	 * Expects exactly 11 unformatted digits, for example "11144477735" becomes "111.444.777-35". A
	 * shorter string throws StringIndexOutOfBoundsException.
	 */
	public static String imprimeCPF(String CPF) {
	    return(CPF.substring(0, 3) + "." + CPF.substring(3, 6) + "." + 
	           CPF.substring(6, 9) + "-" + CPF.substring(9, 11));
	}
}
