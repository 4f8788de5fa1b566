package mathematics.functions;

/*
Calcul des racines des polynomes de degre 1 a 4.
Les resultats sont gardes dans des champs statiques et lus par les accesseurs.
*/

public class PolynomialRoots {

  /**
   * All results live in shared static fields, so calls are not thread safe and each call
   * overwrites the results of the previous one.
   */
  private static double w1;
  private static double w2;
  private static double reelW1;
  private static double reelW2;
  private static double imajW1;
  private static double imajW2;
  private static double YY0;
  private static double YY1;
  private static double YY2;
  private static double reelYY1;
  private static double reelYY2;
  private static double imajYY1;
  private static double imajYY2;
  private static double c2;
  private static double c1;
  private static double c0;
  private static double x1;
  private static double x2;
  private static double x3;
  private static double x4;
  private static double imajX1;
  private static double reelX1;
  private static double imajX2;
  private static double reelX2;
  private static double imajX3;
  private static double reelX3;
  private static double imajX4;
  private static double reelX4;
  private static double b3;
  private static double b2;
  private static double b1;
  private static double b0;
  private static double YM;
  private static double A;
  private static double B;
  private static double C;
  private static double D;
  private static double r1;
  private static double r2;
  private static double a4;
  private static double a3;
  private static double a2;
  private static double a1;
  private static double a0;
  private static int degree;
  /**
   * Resets the root count, then always throws, so no roots are computed through this entry point.
   */
  public static int Calculer(Polynomial polynome)
  {
    //on recupere le degre du polynome donne en argument 
    degree=polynome.getDegree();
    polynome.setNbRoots(0);
	throw new Error("Method not converted/updated (yet).");
  }



/*
Calcul des racines dans le cas d'un polynome d'ordre 1.
*/

  private static int premier (double a, double b)
  {
    // Returns -2 for a zero slope without touching x1; otherwise x1 holds the single root.
    if(a==0) return -2;
    x1=-b/a;
    return 1;
  }

  private static double getpremier()
  {
    return x1;
  }
 

/*
Calcul des eventuelles racines dans le cas d'un polynome d'ordre 2. 
*/

    private static int second (double c2, double c1, double c0)
    {
      // Result codes: 2 two real roots in w1,w2; 3 double root; 4 pure imaginary pair; 6 complex
      // pair in reelW/imajW; c2 must be non-zero.
      double delta=c1*c1-4.*c2*c0;//nb reel 
      //Si le nombre est tres petit, on met 0
      if(Math.abs(delta)<1.e-6) delta=0;
      if(delta > 0) //les racines sont relles
      {
	w1=(-c1-Math.sqrt(delta))/(2*c2);
	w2=(-c1+Math.sqrt(delta))/(2*c2);
	return 2;
      }
      else if(delta==0) //une seule racine relle
      {
            w1=(-c1-Math.sqrt(delta))/(2*c2);
            w2=w1;
            return 3;
      }
      else if(delta<0)
      {
	  // With c1 zero the real part is zero and reelW1/reelW2 are not written, so they keep values
	  // from an earlier call.
	  if(c1==0)
	  {
             //partie imaginaire des racines
	    imajW1=Math.sqrt(-delta)/(2.*c2);
	    imajW2=-imajW1;
	    return 4;
          }
        reelW1=-c1/(2.*c2);
	imajW1=Math.sqrt(-delta)/(2.*c2);
	reelW2=reelW1;
	imajW2=-imajW1;
	return 6;
      }
      else return -1;
    }

    private static double getDeuxiemeW1()
    {
      return w1;
    }

    private static double getDeuxiemeW2() 
    {
      return w2;
    }

    private static double getDeuxiemeReelW1() 
    {
      return reelW1;
    }

    private static double getDeuxiemeReelW2() 
    {
      return reelW2;
    }

    private static double getDeuxiemeImajW1() 
    {
     return imajW1;
    }

    private static double getDeuxiemeImajW2() 
    {
     return imajW2;
    }



/*
Calcul du polynome d'ordre 3.
Apres calcul de W1 et W2 simples grace a second on peut trouver les YYi
qui serviront a la detection des differents degres de racines.
*/

    private static int troisieme(double b3,double b2,double b1,double b0)
    {
      double a=1./3.;
      double b=1./6.;
      double pi=3.141592654;
      // Depressed cubic t^3+p t+q with x = t - b2/(3 b3), solved by Cardano using the resolvent
      // w^2+q w-(p/3)^3.
      double p=b1/b3-(b2*b2)/(3.*b3*b3);
      double q=b0/b3+2.*Math.pow(b2/(3.*b3),3)- b2*b1/(3.*b3*b3);
      //calcul des yi reels et imaginaires
      //calcul de second 2eme degre
      double c2c=1.;
      double c1c=q;
      double c0c=-Math.pow(p/3.,3);
      // second is run again in each test below; each repeat recomputes the same static results.
      second(c2c,c1c,c0c);
      //second renvoie un code selon le signe du discriminant
      if(second(c2c,c1c,c0c)==2)
      {
	double Z0;
	if(getDeuxiemeW1()<0&&getDeuxiemeW2()>0)
	{
	  // Real cube roots of negative values are taken by sign and absolute value because Math.pow
	  // returns NaN for a negative base with exponent 1/3.
	  Z0=-Math.pow(Math.abs(getDeuxiemeW1()),a)+Math.pow(Math.abs(getDeuxiemeW2()),a);
	}
	else if(getDeuxiemeW2()<0&&getDeuxiemeW1()>0)
	{
	  Z0=Math.pow(Math.abs(getDeuxiemeW1()),a)-Math.pow(Math.abs(getDeuxiemeW2()),a);
	}
	else if(getDeuxiemeW2()<0&&getDeuxiemeW1()<0)
	{
	  Z0=-Math.pow(Math.abs(getDeuxiemeW1()),a)-Math.pow(Math.abs(getDeuxiemeW2()),a);
	}
	else
	{
	  Z0=Math.pow(Math.abs(getDeuxiemeW1()),a)+Math.pow(Math.abs(getDeuxiemeW2()),a);
	}
        YY0=Z0-b2/(3.*b3);
	c2c=1.;
	c1c=Z0;
	c0c=p+Z0*Z0;
	// Dividing out the real root t0 leaves t^2+t0 t+(p+t0^2) for the two other roots.
	second(c2c,c1c,c0c);
	double imajZ1=getDeuxiemeImajW1();
	double reelZ1=getDeuxiemeReelW1();
	double imajZ2=getDeuxiemeImajW2();
	double reelZ2=getDeuxiemeReelW2();
	reelYY1=reelZ1-b2/(3.*b3);
	reelYY2=reelZ2-b2/(3.*b3);
	imajYY1=imajZ1;
	imajYY2=imajZ2;
	// 16 flags a zero real part for the other pair, 24 a nonzero one; only a complex pair sets the
	// reel/imaj fields here, a real pair leaves them stale.
	if(reelYY1==0) return 16;
	else return 24;
      }
      else if(second(c2c,c1c,c0c)==3)
      {
        double Z0,Z1,Z2;
	if(q>=0)
	{
	  // Double root case: roots -2 cbrt(q/2) and cbrt(q/2) twice, with the sign taken from q.
	  Z0=-2*Math.pow(Math.abs(q/2),a);
	  Z1=Math.pow(Math.abs(q/2),a);
	}
	else
        {
	  Z0=2*Math.pow(Math.abs(q/2),a);
	  Z1=-Math.pow(Math.abs(q/2),a);
	}
	Z2=Z1;
	YY0=Z0-b2/(3*b3);
	YY1=Z1-b2/(3*b3);
	YY2=Z2-b2/(3*b3);
	return 9;
      }
      else if(second(c2c,c1c,c0c)==4)
      {
	 //Dans le cas de parties imaginaires cela revient a prendre la
	 //formule de Moivre.
	 double Z0=2*(Math.pow(getDeuxiemeImajW1()*getDeuxiemeImajW1(),b))*(Math.cos((pi/2)/3));
	 double Z1=2*(Math.pow(getDeuxiemeImajW1()*getDeuxiemeImajW1(),b))*(Math.cos((pi/2+2*pi)/3));
	 double Z2=2*(Math.pow(getDeuxiemeImajW1()*getDeuxiemeImajW1(),b))*(Math.cos((pi/2+4*pi)/3));
	 YY0=Z0-b2/(3.*b3);
	 YY1=Z1-b2/(3.*b3);
	 YY2=Z2-b2/(3.*b3);
	 return 8;  
      }
      else if(second(c2c,c1c,c0c)==6)
      {
	 //Ce cas est le meme que celui ci-dessus.
         double Z0 = 2.0*(Math.pow(getDeuxiemeReelW1() * getDeuxiemeReelW1() + getDeuxiemeImajW1() * getDeuxiemeImajW1(),b))*(Math.cos((Math.atan2(Math.abs(getDeuxiemeImajW1()), getDeuxiemeReelW1()) / 3.0) ) );
         double Z1 = 2.0*(Math.pow(getDeuxiemeReelW1() * getDeuxiemeReelW1() + getDeuxiemeImajW1() * getDeuxiemeImajW1(),b))*(Math.cos((Math.atan2(Math.abs(getDeuxiemeImajW1()), getDeuxiemeReelW1()) + 2.0 * pi) / 3.0) );
         double Z2 = 2.0*(Math.pow(getDeuxiemeReelW1() * getDeuxiemeReelW1() + getDeuxiemeImajW1() * getDeuxiemeImajW1(),b))*(Math.cos((Math.atan2(Math.abs(getDeuxiemeImajW1()), getDeuxiemeReelW1()) + 4.0 * pi) / 3.0) );
	 YY0=Z0-b2/(3*b3);
	 YY1=Z1-b2/(3*b3);
	 YY2=Z2-b2/(3*b3);
	 return 8;
      }

      return -1;
    }

  private static double getTroisiemeYY0()//fonction accesseur
  {
    return YY0;
  }

  private static double getTroisiemeYY1()
  {
    return YY1;
  }

  private static double getTroisiemeYY2()
  {
    return YY2;
  }

  private static double getTroisiemeImajYY1()
  {
    return imajYY1;
  }

  private static double getTroisiemeReelYY2()
  {
    return reelYY2;
  }

/*
Calcul des differentes racines dans le cas d'un polynome de degre 4
On se ramene a deux polynomes de degre 2 identifies par les majuscules X1 a 4.
L'ensemble des racines est regroupe dans x1 a 4
*/

    private static int quatrieme(double a4, double a3, double a2, double a1,double a0)
    {
      // from poly4 to poly3
      b3=1;
      // Resolvent cubic of Ferrari's method; a4 must be non-zero, and its chosen root YM splits
      // the quartic into two quadratics.
      b2=-a2/a4;
      b1=(a3*a1/(a4*a4))-4*a0/a4;
      b0=(a0/a4)*(4*a2/a4-a3*a3/(a4*a4))-a1*a1/(a4*a4);
      // calcul des trois yi a partir des solutions du polynome 3eme degre
      // evaluation des signes et des types de racines.
      if(troisieme(b3,b2,b1,b0)==8) //trois racines reelles: on prend la plus grande
      {
        // Code 8 means three real roots, and the largest keeps the square roots below real more
        // often; ties fall through to YY2.
        if(getTroisiemeYY0()>getTroisiemeYY1() && getTroisiemeYY0()>getTroisiemeYY2())
           YM=getTroisiemeYY0();
        else if(getTroisiemeYY1()>getTroisiemeYY0() && getTroisiemeYY1()>getTroisiemeYY2())
           YM=getTroisiemeYY1();
        else YM=getTroisiemeYY2();
      }
      else YM=getTroisiemeYY0();
      // from ferrari2 a poly2 deux poly2
      A=a3/(2*a4);
      B=YM/2;
      // D is NaN when B*B < a0/a4, which spreads into C and both quadratics.
      D=Math.sqrt(B*B-a0/a4);
      // When D is zero the usual formula for C would divide by zero, so C is recomputed from the
      // other coefficients.
      if(D==0)
       C=Math.sqrt(A*A-a2/a4+YM);
      else  C=(A*B-a1/(2*a4))/D;
      //calcul deuxieme degre
      c2=1;
      c1=A+C;
      c0=B+D;
      if(second(c2,c1,c0)==2)
      {
	x1=getDeuxiemeW1();
	x2=getDeuxiemeW2();
	r1=2;
      }
      else if(second(c2,c1,c0)==3)
      {
	x1=getDeuxiemeW1();
	x2=x1;
	r1=3;
      }
      else if(second(c2,c1,c0)==4)
      {
	imajX1=getDeuxiemeImajW1();
	imajX2=getDeuxiemeImajW2();
	r1=4;
      }
      else if(second(c2,c1,c0)==6)
      {
	reelX2=getDeuxiemeReelW2();
	reelX1=getDeuxiemeReelW1();
	imajX1=getDeuxiemeImajW1();
	imajX2=getDeuxiemeImajW2();
	r1=6;
      }
      // Second factor, x^2+(A-C)x+(B-D); its roots go to x3, x4.
      c2=1;
      c1=A-C;
      c0=B-D;
      second(c2,c1,c0);
      if(second(c2,c1,c0)==2)
       {
         x3=getDeuxiemeW1();
         x4=getDeuxiemeW2();
	 r2=2;
        }
      else if(second(c2,c1,c0)==3)
      {
        x3=getDeuxiemeW1();
        x4=x3;
	r2=3;
       }
      else if(second(c2,c1,c0)==4)
       {
	 imajX3=getDeuxiemeImajW1();
	 imajX4=getDeuxiemeImajW2();
	 r2=4;
       }
      else if(second(c2,c1,c0)==6)
      {
		reelX4=getDeuxiemeReelW2();
		reelX3=getDeuxiemeReelW1();
		imajX3=getDeuxiemeImajW1();
		imajX4=getDeuxiemeImajW2();
		r2=6;
       }

     // Code is a product of the two quadratic codes with a small offset, e.g. 2 and 3 give 33;
     // mixed cases are swapped so the real pair ends up in x1, x2.
     if(r1==2&&r2==2)
     return 32;
     else if(r1==2&&r2==3||(r1==3&&r2==2))
      return 33;
     else if(r1==3&&r2==3)
      return 35;
      else if(r1==4&&r2==4)
      {
		return 64;
	  }
      else if(r1==6&&r2==6)
      {
		return 96;
	 }
      else if(r1==2&&r2==4)
      {
		return 192;
	  }
      else if(r1==4&&r2==2)
      {
        // Moves the real pair of the second quadratic into x1, x2.
        x1=x3;
        x2=x4;
		imajX3=imajX1;
		imajX4=imajX2;
		return 192;
      }
	  else if(r1==2&&r2==6)
      {
		return 224;
	  }
	  else if(r1==6&&r2==2)
      {
        reelX3=reelX1;
        reelX4=reelX2;
		imajX3=imajX1;
		imajX4=imajX2;
		x1=x3;
		x2=x4;
		return 224;
	   }
	   else if(r1==3&&r2==4)
      	{
		return 195;
	   }
      else if(r1==4&&r2==3)
      {
        x1=x3;
        x2=x4;
		imajX3=imajX1;
		imajX4=imajX2;
		return 195;
	  }
      else if(r1==3&&r2==6)
       {
		  return 227;
	   }
	   else if(r1==6&&r2==3)
      	{
		x1=x3;
		x2=x4;
		reelX3=reelX1;
		reelX4=reelX2;
		imajX3=imajX1;
		imajX4=imajX2;
		return 227;
	  }
	  else if(r1==4&&r2==6)
      {
		return 256;
	  }
	  else if(r1==6&&r2==4)
      {
		reelX3=reelX1;
		reelX4=reelX2;
		imajX3=imajX1;
		imajX4=imajX2;
		imajX1=getDeuxiemeImajW1();
		imajX2=getDeuxiemeImajW2();
		return 256;
	   }
	   return -1;
	}

    private static double getQuatriemeX4()
    {
       return x4;
    }

    private static double getQuatriemeX3()
    {
      return x3;
    }

    private static double getQuatriemeX2()
    {
      return x2;
    }

    private static double getQuatriemeX1()
    {
      return x1;
    }
}
